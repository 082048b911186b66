package br.cdn.tv.br.stbnative.presentation.player

/** Milliseconds as "mm:ss", or "h:mm:ss" from one hour on. */
fun formatDuration(ms: Long): String {
    val seconds = ms / 1000
    // Whole seconds, truncated: 3_725_000 ms gives "1:02:05", 90_000 gives "01:30".
    return if (seconds >= 3600) "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
    else "%02d:%02d".format(seconds / 60, seconds % 60)
}
