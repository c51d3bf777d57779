// Stand-in for androidx.work (not served by the registries here): only the members this SDK and its tests call; enqueued work really runs on a background thread.
package androidx.work.impl.model

import androidx.work.Data

/** What a work request runs: the worker class name, its input, its tags and, when periodic, the repeat interval. */
class WorkSpec(val workerClassName: String, val input: Data, val tags: Set<String>, val intervalDuration: Long = 0L)
