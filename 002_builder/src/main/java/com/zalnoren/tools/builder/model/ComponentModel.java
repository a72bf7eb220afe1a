/*
 * Base for editable components: a Component that also accepts typed attribute values by name.
 */
package com.zalnoren.tools.builder.model;

import com.zalnoren.tools.builder.Component;

public interface ComponentModel extends Component
{
  <T> void setAttribute (String name, T value);
}
