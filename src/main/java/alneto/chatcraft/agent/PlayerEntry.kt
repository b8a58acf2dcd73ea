/*
 * Holds one player's name, uuid, skin and display text, each optional.
 */
package alneto.chatcraft.agent

data class PlayerEntry(val name: String?, val uuid: String?, val skin: String?, val display: String?)
