package ru.talvalia.app

/** Объединяет (Int, Boolean) в сигнал Unit без собственной логики. */
class SyncTriggerCombiner : suspend (Int, Boolean) -> Unit {
    /**
     * Both arguments are ignored; each call yields Unit as a bare trigger.
     */
    override suspend fun invoke(keyCode: Int, learning: Boolean) { }
}
