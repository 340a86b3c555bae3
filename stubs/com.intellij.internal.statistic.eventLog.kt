// Stand-in for the host IDE: usage-statistics event groups; logged events are kept in `loggedEvents`.
package com.intellij.internal.statistic.eventLog

import com.intellij.internal.statistic.eventLog.events.EventField
import com.intellij.internal.statistic.eventLog.events.EventPair
import java.util.concurrent.CopyOnWriteArrayList

/** Each logged event: its "group.event" id and its field values by name. */
val loggedEvents = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()

class EventLogGroup(val id: String, val version: Int) {
  fun registerVarargEvent(eventId: String, vararg fields: EventField<*>) = VarargEventId("$id.$eventId", fields.toSet())
}

class VarargEventId(private val id: String, private val fields: Set<EventField<*>>) {
  fun log(vararg pairs: EventPair<*>) {
    require(pairs.all { it.field in fields }) { "a field of $id is not registered" }
    loggedEvents += id to pairs.associate { it.field.name to it.value }
  }
}
