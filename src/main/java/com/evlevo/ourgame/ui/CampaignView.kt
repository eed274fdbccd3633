/*
 * Declares what campaign screens need per Region: yes/no checks, display strings, and actions such
 * as found, send, sendHelp and goTo. Only signatures are given, so when the String? methods return
 * null is up to each implementation.
 */
package com.evlevo.ourgame.ui

import com.evlevo.ourgame.world.Region

interface CampaignView {
    fun canSend(r: Region): Boolean
    fun canSendHelp(r: Region): Boolean
    fun farm(r: Region): String?
    fun found(r: Region)
    fun foundBlocker(): String?
    val active: Region?
    fun goTo(r: Region)
    fun goal(): String
    fun isFounded(r: Region): Boolean
    fun nextSendChoice()
    fun request(r: Region): String?
    fun send(r: Region)
    fun sendChoice(): String?
    fun sendHelp(r: Region)
    fun settlers(): String
    fun summary(r: Region): String
}
