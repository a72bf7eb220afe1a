/*
 * Editable script component that only combines ComponentModel with ScriptComponent.
 */
package com.zalnoren.tools.builder.model;

import com.zalnoren.tools.builder.ScriptComponent;

public interface ScriptModel extends ComponentModel, ScriptComponent
{

}
