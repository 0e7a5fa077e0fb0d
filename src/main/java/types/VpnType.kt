package types

/**
 * A kind of VPN (e.g. "openvpn", "ikev2"); two types are equal when their names are.
 */
open class VpnType(val name: String) {
    /**
     * The class is open, so subclasses with the same name are equal to each other and to the base
     * class.
     */
    override fun equals(other: Any?): Boolean = other is VpnType && other.name == name
    override fun hashCode(): Int = name.hashCode()
    override fun toString(): String = name
}
