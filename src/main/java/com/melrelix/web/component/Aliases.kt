/*
 * Gives the Vaadin text field and radio group short names in this package.
 */
package com.melrelix.web.component

typealias TextField = com.vaadin.flow.component.textfield.TextField
typealias RadioButtonGroup<T> = com.vaadin.flow.component.radiobutton.RadioButtonGroup<T>
