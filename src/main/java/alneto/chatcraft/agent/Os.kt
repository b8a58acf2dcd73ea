package alneto.chatcraft.agent

enum class Os {
    MAC, WINDOWS, LINUX;

    companion object {
        /** Null when the operating system is none of these. */
        fun current(): Os? {
            // The checks run in order and the first match wins; a name with none of the three
            // gives null.
            val name = System.getProperty("os.name").lowercase()
            return when {
                "mac" in name -> MAC
                "win" in name -> WINDOWS
                "linux" in name -> LINUX
                else -> null
            }
        }
    }
}
