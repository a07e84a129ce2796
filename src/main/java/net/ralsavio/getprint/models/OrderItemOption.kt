/*
 * Plain record of one chosen option and its price adjustment.
 */
package net.ralsavio.getprint.models

data class OrderItemOption(val optionName: String, val optionSetName: String, val priceAdjustment: Double)
