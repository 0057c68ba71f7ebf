package ru.talvalia.app

/** Объединяет строку и флаг в пару (value, inBg). */
class ServiceStatePairer : suspend (String, Boolean) -> Pair<String, Boolean> {
    /**
     * Pair order is (server id, in-background flag), as ServiceStateCollector destructures it.
     */
    override suspend fun invoke(serverId: String, inBg: Boolean): Pair<String, Boolean> = serverId to inBg
}
