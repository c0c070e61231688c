package com.brasavia.norquayscale

// The kinds of record-level change we track.
enum class Change { ADDED, EDITED, DELETED }
