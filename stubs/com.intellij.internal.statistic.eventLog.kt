// Stand-in for the host IDE: usage-statistics event groups; logged events are kept in `loggedEvents`.
package com.intellij.internal.statistic.eventLog

import com.intellij.internal.statistic.eventLog.events.EventField
import com.intellij.internal.statistic.eventLog.events.EventPair
import java.util.concurrent.CopyOnWriteArrayList

/** Each logged event: its "group.event" id and its field values by name. */
val loggedEvents = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()

class EventLogGroup(val id: String, val version: Int) {
  fun registerVarargEvent(eventId: String, vararg fields: EventField<*>) = VarargEventId("$id.$eventId")
}

class VarargEventId(private val id: String) {
  fun log(vararg pairs: EventPair<*>) {
    loggedEvents += id to pairs.associate { it.field.name to it.value }
  }
}
