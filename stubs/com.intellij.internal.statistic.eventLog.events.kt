// Stand-in for the host IDE: usage-statistics event fields.
package com.intellij.internal.statistic.eventLog.events

open class EventField<T>(val name: String) {
  open fun report(value: T): Any? = value
  infix fun with(value: T) = EventPair(this, report(value))
}

class EventPair<T>(val field: EventField<T>, val value: Any?)

object EventFields {
  val Language = EventField<com.intellij.lang.Language>("lang")

  /** Reports the largest bound that does not exceed the value. */
  fun BoundedInt(name: String, bounds: IntArray) = object : EventField<Int>(name) {
    override fun report(value: Int) = bounds.lastOrNull { it <= value } ?: bounds.first()
  }

  fun <T : Enum<*>> Enum(name: String) = EventField<T>(name)
}
