/*
 * Editable VM component that only combines ComponentModel with VMComponent.
 */
package com.zalnoren.tools.builder.model;

import com.zalnoren.tools.builder.VMComponent;

public interface VMModel extends ComponentModel, VMComponent
{

}
