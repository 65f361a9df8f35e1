package com.github.ixtavan.bifrostv.data.source

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.github.ixtavan.bifrostv.App
import com.github.ixtavan.bifrostv.data.ConfigBuilder
import com.github.ixtavan.bifrostv.data.KeyValuePair
import com.github.ixtavan.bifrostv.data.Profile
import com.github.ixtavan.bifrostv.data.source.local.KeyValueDao
import com.github.ixtavan.bifrostv.data.source.local.ProfileDao
import com.github.ixtavan.bifrostv.data.source.remote.ProfileRemoteDataSource
import com.github.ixtavan.bifrostv.util.Util
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File

/**
 * Profiles and their settings. Database reads and writes answer at once (the database allows main
 * thread queries); parsing and host resolving run in [remote] and answer on the main thread.
 */
class ProfileRepository(
        private val profileDao: ProfileDao,
        private val keyValueDao: KeyValueDao,
        private val remote: ProfileRemoteDataSource
) {

    /** Profiles are read from the database on every call, so there is no cache to refresh. */
    fun refreshProfiles() {}

    fun getProfiles(callback: ProfileDataSource.LoadProfilesCallback) {
        val profiles = try {
            profileDao.getProfiles().sortedBy { it.idx }
        } catch (e: Exception) {
            callback.onDataNotAvailable()
            return
        }
        callback.onProfilesLoaded(profiles)
    }

    fun getProfile(profileId: Int, callback: ProfileDataSource.GetProfileCallback) {
        val profile = profileDao.getProfileById(profileId)
        if (profile == null) callback.onDataNotAvailable() else callback.onProfileLoaded(profile)
    }

    fun saveProfile(profile: Profile) = profileDao.insertProfile(profile)

    fun deleteProfile(profileId: Int) {
        profileDao.deleteProfileById(profileId)
    }

    fun updateProfiles(profiles: List<Profile>) = profileDao.updateProfiles(profiles.toMutableList())

    fun updateTraffic(profileId: Int, tx: Long, rx: Long) = profileDao.updateProfileTraffic(profileId, tx, rx)

    /**
     * Builds the profile's VpnConfig; hosts already resolved may be given, otherwise they are
     * resolved while parsing.
     */
    fun getParsedProfile(profileId: Int, hosts: Map<String, String>?,
                         callback: ProfileDataSource.GetParsedProfileCallback) {
        val profile = profileDao.getProfileById(profileId)
        if (profile == null) {
            callback.onGetParsedProfileFailed()
        } else {
            remote.getParsedProfile(profile, hosts, callback)
        }
    }

    fun resolveProfileHosts(profile: Profile, callback: ProfileDataSource.ResolveProfileHostsCallback) =
            remote.resolveProfileHosts(profile, callback)

    /** The profile's share link of the given type (see [Util.generateUri]) as a QR code. */
    fun getQRCode(profile: Profile, type: Int, size: Int, callback: ProfileDataSource.QRCodeCallback) {
        val bitmap = try {
            val matrix = QRCodeWriter().encode(Util.generateUri(profile, type).toString(),
                    BarcodeFormat.QR_CODE, size, size)
            val pixels = IntArray(size * size) {
                if (matrix.get(it % size, it / size)) Color.BLACK else Color.WHITE
            }
            Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
        } catch (e: Exception) {
            callback.onQRCodeGenerateFailed()
            return
        }
        callback.onQRCodeGenerated(bitmap)
    }

    /** Writes the profile's config to a JSON file in the app's external (or internal) files dir. */
    fun exportProfile(context: Context, profile: Profile, callback: ProfileDataSource.ExportConfigCallback) {
        val file = try {
            val content = if (profile.type == Profile.PROFILE_TYPE_RAW) profile.rawData
            else ConfigBuilder.build(profile, true)
            val dir = context.getExternalFilesDir(null) ?: context.filesDir
            File(dir, "${profile.formattedName.replace(Regex("[^\\w.-]"), "_")}.json").apply {
                writeText(content)
            }
        } catch (e: Exception) {
            callback.onExportFailed()
            return
        }
        callback.onExportSuccess(file.absolutePath)
    }

    fun setDefaultProfile(profileId: Int) =
            keyValueDao.put(KeyValuePair(KEY_DEFAULT_PROFILE_ID, profileId.toString()))

    fun getDefaultProfileId(): Int = keyValueDao.get(KEY_DEFAULT_PROFILE_ID)?.value?.toIntOrNull() ?: 0

    /** A setting of the settings screen as text, e.g. "true" for a switch that is on. */
    fun getSettings(key: String, defValue: String): String = App.settings.all[key]?.toString() ?: defValue

    companion object {
        private const val KEY_DEFAULT_PROFILE_ID = "default_profile_id"
    }
}
