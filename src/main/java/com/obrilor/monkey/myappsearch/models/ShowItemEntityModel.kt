/*
 * Immutable title and text pair; the detail adapter turns a title of exactly "Icon" into an icon
 * row.
 */
package com.obrilor.monkey.myappsearch.models

data class ShowItemEntityModel(val title: String, val contentDetailInfo: String)
