/*
 * Empty internal class; it defines no constants or other members.
 */
package com.wellevex.crosspromotion.model

internal class ModelConstants
