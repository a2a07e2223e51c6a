package com.intellij.cwm.guest.driver

/**
 * Logger category of the Remote Dev driver extensions.
 */
class LuxXpathDataModelExtension
