/*
 * Drives pairing, device authentication and the phone list through the relay. Each phone is a live
 * link to a rig whose AgentServices, device table and pairing codes are real. Replies are taken
 * from each phone's inbox by type. Where a message gets no reply, the test polls the device table
 * instead. The last test restarts the relay on the same port and checks that the agent claims its
 * slot again.
 */
package alneto.chatcraft.agent

import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import stubs.RelayServer

/** Pairing, authentication and the phone list, through RelayClient and the relay stand-in. */
class PhoneLinkTest {
    /**
     * A new rig for each test, since a new instance of the test class is made for each test
     * method.
     */
    private val rig = AgentRig()

    @AfterTest fun close() = rig.close()

    @Test fun `a phone pairs, authenticates later, and a fourth phone or a bad code is refused`() {
        val paired = rig.pairedPhone().paired!!
        val again = rig.phone()
        // A new link authenticates with the id and secret handed out in paired. The welcome
        // carries the agent name the rig was built with.
        again.send("auth") { addProperty("deviceId", paired.str("deviceId")); addProperty("secret", paired.str("deviceSecret")) }
        assertEquals("rig", again.expect("welcome").str("agentName"))

        val wrong = rig.phone()
        wrong.send("auth") { addProperty("deviceId", paired.str("deviceId")); addProperty("secret", "nope") }
        assertEquals("bad_auth", wrong.expect("err").str("code"))

        // The first phone's pair uses up the code, so the second phone offering it again is
        // refused.
        val used = rig.pairings.create()
        rig.phone().send("pair") { addProperty("pairSecret", used) }
        rig.phone().apply { send("pair") { addProperty("pairSecret", used) } }
            .let { assertEquals("bad_pair_secret", it.expect("err").str("code")) }

        // That makes three paired phones. A fourth is refused with device_limit, its link then
        // ends without an error, and the table still holds three.
        rig.pairedPhone()
        val fourth = rig.phone()
        fourth.send("pair") { addProperty("pairSecret", rig.pairings.create()) }
        assertEquals("device_limit", fourth.expect("err").str("code"))
        assertNull(fourth.ended.get(10, TimeUnit.SECONDS))
        assertEquals(3, rig.devices.list().size)
    }

    @Test fun `a phone lists phones, updates its push token and removes itself`() {
        val phone = rig.pairedPhone()
        val id = phone.paired!!.str("deviceId")!!
        phone.send("device.list") { addProperty("req", "l") }
        val list = phone.expect("device.list") { it.req == "l" }.json.getAsJsonArray("devices")
        assertEquals(listOf(id), list.map { it.asJsonObject["id"].asString })

        // push.token gets no reply, so the test polls the device table until the new token shows.
        phone.send("push.token") { addProperty("token", "token-2"); addProperty("platform", "ios"); addProperty("apnsEnv", "sandbox") }
        AgentRig.await("the new token") { rig.devices.get(id)?.pushToken == "token-2" }
        assertEquals("ios", rig.devices.get(id)!!.platform)

        // A phone may remove itself: the ack arrives, then its link ends without an error.
        phone.send("device.remove") { addProperty("req", "r"); addProperty("id", id) }
        phone.expect("ack") { it.req == "r" }
        assertNull(phone.ended.get(10, TimeUnit.SECONDS))
        assertTrue(rig.devices.list().isEmpty())
    }

    @Test fun `after the relay drops and comes back, the agent claims its slot again and a phone authenticates`() {
        val paired = rig.pairedPhone().paired!!
        val port = rig.relay.port
        rig.relay.stop()
        // Stopping the relay must drop the claim before a relay comes back on the same port.
        AgentRig.await("the drop") { !rig.client.isClaimed }
        val relay = RelayServer(port).apply { start() }
        try {
            // The longer wait gives the client time to reconnect. The stored credentials still
            // work afterwards, since the device table lives on in the agent.
            AgentRig.await("the new claim", 30) { rig.client.isClaimed }
            val phone = rig.phone()
            phone.send("auth") { addProperty("deviceId", paired.str("deviceId")); addProperty("secret", paired.str("deviceSecret")) }
            assertEquals("rig", phone.expect("welcome").str("agentName"))
        } finally {
            relay.stop()
        }
    }
}
