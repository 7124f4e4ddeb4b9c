package fonts

/** Holds the receiver that a loaded typeface is handed to; null when nobody waits for it. */
class FontCallbackHolder(var receiver: Any?)
