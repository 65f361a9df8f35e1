/*
 * Stand-in for the listener interface of the v2ray core library (a native Go library that no
 * registry serves): the core reports each connection it routes, and its own stop, through it.
 */
package v2ray

interface CoreListener {
    fun onConnection(uid: Int, tag: String, protocol: String, network: String, addressFamily: Int, address: String)

    fun onCoreStopped()
}
