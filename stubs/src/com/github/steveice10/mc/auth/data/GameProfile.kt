// Stand-in for the protocol library under the Minecraft client library (not served by any registry).
package com.github.steveice10.mc.auth.data

import java.util.UUID

/** A Minecraft profile: uuid and player name. */
class GameProfile(val id: UUID, val name: String)
