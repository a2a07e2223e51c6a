// Stand-in for the host IDE's driver model: a text found in a UI hierarchy.
package com.intellij.driver.model

class TextData(val text: String)
