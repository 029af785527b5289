package com.jalrolix.mochasdknew.backup_restore.restore

/**
 * State of the restore screen: while it is open (restoring) the XMPP connection stays down; the
 * download and import themselves run in DBImporter.
 */
object RestoreManager {
    @Volatile
    private var restoring = false

    @JvmStatic
    fun setRestoring(restoring: Boolean) {
        this.restoring = restoring
    }

    @JvmStatic
    fun isRestore(): Boolean = restoring

    /**
     * True while the backup is being downloaded or imported.
     */
    @JvmStatic
    fun isRunning(): Boolean = DBImporter.getInstance().isRunning

    /**
     * Downloads the backup at url, decrypts it and imports it, reporting to listener.
     */
    @JvmStatic
    fun restoreMessages(listener: DBImporter.RestoreProgressListener, url: String) {
        DBImporter.getInstance().startRestore(listener, url)
    }

    @JvmStatic
    fun cancelRestore() {
        DBImporter.getInstance().cancelRestore()
    }
}
