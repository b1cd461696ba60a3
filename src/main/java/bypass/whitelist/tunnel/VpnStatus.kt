package bypass.whitelist.tunnel

/** Состояние туннеля, о котором сообщают DirectController и поток входа в звонок. */
enum class VpnStatus { PORT_BUSY, TUNNEL_ACTIVE, TUNNEL_LOST, CALL_FAILED }
