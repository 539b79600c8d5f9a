/*
 * Sends request messages to the scheduler over Hazelcast queues and waits for the answer. execute
 * creates a reply queue named after a fresh random id and puts the Request on the shared command
 * queue. It then polls the reply queue for the answer. Connections built with the default share
 * one lazily created client.
 */
package com.melrelix.web.data

import com.hazelcast.client.HazelcastClient
import com.hazelcast.client.config.ClientConfig
import com.hazelcast.core.HazelcastInstance
import com.melrelix.core.Configs
import com.melrelix.core.Structures
import com.melrelix.messaging.message.Reply
import com.melrelix.messaging.message.Request
import com.melrelix.messaging.message.Result
import com.melrelix.web.WebConfigs
import java.io.Serializable
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * The link to the scheduler server: a Hazelcast client and the signed-in user.
 */
class Connection(
    val hazelcast: HazelcastInstance = sharedClient(),
    val user: String = Configs.get(WebConfigs.WEB_USER)
) {
    /**
     * Offers the message to the command queue and waits up to 10 s for its reply.
     */
    fun execute(message: Serializable): Reply {
        val id = UUID.randomUUID().toString()
        // A new UUID per call keeps each caller's replies apart.
        val replies = hazelcast.getQueue<Reply>(Structures.REPLIES + id)
        try {
            hazelcast.getQueue<Request>(Structures.COMMANDS).offer(Request(id, message))
            // A timeout gives a failed Result instead of null, so the caller gets a Reply in every
            // case that returns.
            return replies.poll(10, TimeUnit.SECONDS) ?: Reply(Result(false, "No reply from the scheduler"))
        } finally {
            // Destroying the queue in finally drops it after a reply, a timeout or an exception.
            replies.destroy()
        }
    }

    companion object {
        /**
         * Runs before the lazy client is first built, so WEB_SERVER is read after WebConfigs.init.
         */
        init {
            WebConfigs.init()
        }

        private val client: HazelcastInstance by lazy {
            HazelcastClient.newHazelcastClient(ClientConfig().apply {
                clusterName = "dev"
                networkConfig.addAddress(Configs.get<String>(WebConfigs.WEB_SERVER))
                connectionStrategyConfig.connectionRetryConfig.clusterConnectTimeoutMillis = 15000
            })
        }

        private fun sharedClient() = client
    }
}
