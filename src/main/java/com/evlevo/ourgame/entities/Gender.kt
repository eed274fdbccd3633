/*
 * The two genders; Villager.byGender uses them to pick the male or female label.
 */
package com.evlevo.ourgame.entities

enum class Gender { MALE, FEMALE }
