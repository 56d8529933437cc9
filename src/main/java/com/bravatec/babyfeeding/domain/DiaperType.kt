/*
 * Categories for a diaper record; UNKNOWN is DiaperRecord's default type.
 */
package com.bravatec.babyfeeding.domain

enum class DiaperType { UNKNOWN, URINE, STOOL, MIXED }
