/*
 * Presents the saved proxy profiles and drives imports, exports, latency checks and proxy
 * start/stop on behalf of a list screen. Each action goes to the repository, the background
 * service or the V2ray library, and results come back through callbacks that update the view. Most
 * view updates are guarded by view.isActive, so a result that arrives after the screen is gone is
 * dropped. Network and latency work runs on the networkIO executor or on OkHttp's own threads, and
 * results are posted to the mainThread executor before the view is touched. Every import route
 * (clipboard text, downloaded URL content) ends in parseString.
 */
package com.github.ixtavan.bifrostv.main.profile

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import android.util.Log
import com.github.ixtavan.bifrostv.App
import com.github.ixtavan.bifrostv.R
import com.github.ixtavan.bifrostv.data.ConfigBuilder
import com.github.ixtavan.bifrostv.data.Profile
import com.github.ixtavan.bifrostv.data.source.ProfileDataSource
import com.github.ixtavan.bifrostv.data.source.ProfileRepository
import com.github.ixtavan.bifrostv.main.MainContract
import com.github.ixtavan.bifrostv.util.AppExecutors
import com.github.ixtavan.bifrostv.util.Util
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import v2ray.V2ray

class ProfileListPresenter(
        private val repository: ProfileRepository,
        private val appExecutors: AppExecutors,
        val view: ProfileListContract.ProfileListView,
        private val service: MainContract.BgService
) : ProfileListContract.ProfileListPresenter {

    init {
        // Registering on the view at construction lets the view call back into this presenter as
        // soon as it exists.
        this.view.presenter = this
    }

    override fun start() {
        loadProfiles()
    }

    override fun loadProfiles() {
        if (view.isActive) {
            view.setLoadingIndicator(true)
        }
        repository.refreshProfiles()
        // Results arrive by callback; if the view became inactive meanwhile, nothing is shown and
        // the loading indicator is left as it was.
        repository.getProfiles(object : ProfileDataSource.LoadProfilesCallback {
            override fun onProfilesLoaded(profiles: List<Profile>) {
                if (!view.isActive) {
                    return
                }
                view.setLoadingIndicator(false)
                // An empty result shows the no-profile state instead of an empty list.
                if (profiles.isNotEmpty()) {
                    view.showProfiles(profiles)
                } else {
                    view.showNoProfile()
                }
            }

            override fun onDataNotAvailable() {
                if (!view.isActive) {
                    return
                }
                view.setLoadingIndicator(false)
                view.showLoadingProfilesError()
            }

        })
    }

    override fun newProfile() {
        view.showNewProfile()
    }

    override fun editProfile(profile: Profile) {
        view.showEditProfile(profile)
    }

    override fun copyProfile(profile: Profile) {
        // the copy gets a fresh id and its two long fields reset
        val copy = profile.copy(id = 0, tx = 0L, rx = 0L)
        // The list is reloaded after the save so the copy appears without a manual refresh.
        repository.saveProfile(copy)
        loadProfiles()
    }

    override fun saveProfile(profile: Profile) {
        repository.saveProfile(profile)
        if (view.isActive) {
            // The success message is shown before the reload, and the reload runs whether or not
            // the view is active.
            view.showImportSuccess()
        }
        loadProfiles()
    }

    override fun removeProfile(profile: Profile) {
        repository.deleteProfile(profile.id)
        loadProfiles()
        if (view.isActive) {
            // The floating button is made visible again after every delete.
            view.setFabVisibility(true)
        }
    }

    override fun checkProfile(profile: Profile) {
        // The connectivity value, or -1 when the check throws, is only printed to standard output;
        // the view is not updated.
        appExecutors.networkIO.execute {
            val ms = try {
                V2ray.checkConnectivity()
            } catch (e: Exception) {
                e.printStackTrace()
                -1
            }
            println("------------ $ms")
        }
    }

    override fun checkProfileList(list: List<Profile>) {
        // The indicator is set without an isActive check, unlike loadProfiles.
        view.setLoadingIndicator(true)
        // Builds a JSON array of {id, name, content} objects, hands it to V2ray.checkProfileList
        // and reads back an array of {id, latency}. For profiles 3 and 7 with a result of
        // [{"id":3,"latency":120}], the map is {3=120} and profile 7 has no entry.
        appExecutors.networkIO.execute {
            val profiles = JSONArray()
            for (profile in list) {
                val json = JSONObject()
                // build real config first for check
                val config = if (profile.type == "profile")
                    // Profiles of type "profile" are turned into a full config first; every other
                    // type uses its stored raw data unchanged.
                    ConfigBuilder.build(profile)
                else
                    profile.rawData
                // A raw profile whose stored data is not JSON is left out and shows no latency.
                val jsonConfig = try { JSONObject(config) } catch (e: JSONException) { continue }
                // remove routing
                if (jsonConfig.has("routing")) {
                    jsonConfig.remove("routing")
                }
                json.put("id", profile.id)
                json.put("name", profile.name)
                json.put("content", jsonConfig.toString())
                profiles.put(json)
            }
            // A failed check leaves every profile without a latency.
            val result = try {
                V2ray.checkProfileList(profiles.toString())
            } catch (e: Exception) {
                e.printStackTrace()
                "[]"
            }
            // The "[]" fallback parses to an empty array, so the map stays empty and the view
            // still gets a finished call.
            val jsonArray = JSONArray(result)
            val map = mutableMapOf<Int, Long>()
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                val id = jsonObject.getInt("id")
                val latency = jsonObject.getLong("latency")
                // If the result repeats an id, the later latency overwrites the earlier one.
                map[id] = latency
            }
            // The callback runs on the main thread; onCheckProfileListFinished is called even when
            // the view is inactive, and only the indicator update is guarded.
            appExecutors.mainThread.execute {
                view.onCheckProfileListFinished(map)
                if (view.isActive) {
                    view.setLoadingIndicator(false)
                }
            }
        }
    }

    override fun proxyStart(profile: Profile?) {
        if (profile == null) {
            if (!view.isActive) {
                return
            }
            view.showNoSelectedProfileError()
            return
        }

        // resolve dns
        view.showHostResolveState(10)
        repository.resolveProfileHosts(profile, object : ProfileDataSource.ResolveProfileHostsCallback {

            override fun onHostsResolved(hostMap: Map<String, String>) {
                if (view.isActive) {
                    view.showHostResolveState(11)
                }
                // start v2ray service
                service.startProxy(profile.id, hostMap)
            }

            override fun onResolveFailed() {
                if (view.isActive) {
                    view.showUnknownHostError()
                    view.showHostResolveState(12)
                }
            }

            override fun onSigError() {
                if (view.isActive) {
                    view.showHostResolveState(0)
                    view.showSigError()
                }
            }

            override fun onSystemError() {
                if (view.isActive) {
                    view.showHostResolveState(0)
                    view.showSystemError()
                }
            }
        })
    }

    override fun proxyStop() {
        service.stop()
    }

    override fun proxyState(): Int {
        return service.getState()
    }

    override fun proxyReload(profile: Profile?) {
        if (profile == null) {
            if (!view.isActive) {
                return
            }
            view.showNoSelectedProfileError()
            return
        }

        // The reload callback goes back through proxyStart, so the hosts are resolved again before
        // the restart.
        service.reloadProxy {
            proxyStart(profile)
        }
    }

    override fun isProxyServiceBound() = service.isServiceBound

    override fun generateQRCode(profile: Profile, type: Int, size: Int) {
        if (view.isActive) {
            view.setLoadingIndicator(true)
        }
        repository.getQRCode(profile, type, size, object : ProfileDataSource.QRCodeCallback {
            override fun onQRCodeGenerated(bitmap: Bitmap) {
                if (view.isActive) {
                    // On success the indicator is cleared and the bitmap shown; on failure only
                    // the indicator is cleared and no error is shown.
                    view.setLoadingIndicator(false)
                    view.showQRCode(bitmap)
                }
            }
            override fun onQRCodeGenerateFailed() {
                if (view.isActive) {
                    view.setLoadingIndicator(false)
                }
            }
        })
    }

    override fun saveRawConfig(name: String, content: String, filePath: String) {
        // Only the save happens here: no success message is shown and the list is not reloaded.
        val profile = Util.parseRawConfig(content, filePath)
        if (profile == null) {
            if (view.isActive) {
                view.showImportError()
            }
        } else {
            profile.name = name
            repository.saveProfile(profile)
        }
    }

    override fun parseString(text: String) {
        Log.d("MAIN", "import from clipboard")
        // parse raw config
        val json: JSONObject? = try {
            // Text that parses as a JSON object is taken as one raw config; anything else falls
            // through to the link parsing below.
            JSONObject(text)
        } catch (e: JSONException) {
            null
        }
        if (json != null) {
            val path = App.app.filesDir.absolutePath
            // The app's files directory is passed as the path for the raw config, and the name
            // comes from a string resource, not from the text.
            val profile = Util.parseRawConfig(text, path)
            if (profile != null) {
                profile.name = App.app.getString(R.string.custom_profile_name)
                repository.saveProfile(profile)
                if (view.isActive) {
                    view.showImportSuccess()
                    loadProfiles()
                }
            } else {
                if (view.isActive) {
                    view.showImportError()
                }
            }
            return
        }
        // base64 decode first
        val content: String = try {
            // Malformed Base64 throws IllegalArgumentException, which yields an empty string so
            // the original text is used.
            String(Base64.decode(text, Base64.DEFAULT))
        } catch (e: IllegalArgumentException) {
            ""
        }
        val data = if (content.isNotBlank() && !text.contains("://")) {
            content
        } else {
            text
        }
        // Every profile found is saved; the list is reloaded only if the view is still active.
        val profiles: List<Profile> = Util.findAllProfile(data)
        println(profiles.size)
        if (profiles.isNotEmpty()) {
            for (profile in profiles) {
                repository.saveProfile(profile)
            }
            if (view.isActive) {
                view.showImportSuccess()
                loadProfiles()
            }
        } else {
            if (view.isActive) {
                view.showImportError()
            }
        }
    }

    override fun reorderList(list: List<Profile>) {
        // Each profile's idx becomes its position, so the third item gets idx 2. The passed
        // objects are changed before they are persisted.
        list.forEachIndexed { index, profile -> profile.idx = index }
        repository.updateProfiles(list)
    }

    override fun exportRawConfig(context: Context, profile: Profile) {
        // The export result is shown only while the view is active; the file path from the
        // repository is passed straight to the view.
        repository.exportProfile(context, profile, object : ProfileDataSource.ExportConfigCallback {
            override fun onExportSuccess(filePath: String) {
                if (view.isActive) {
                    view.showExportSuccess(filePath)
                }
            }

            override fun onExportFailed() {
                if (view.isActive) {
                    view.showExportError()
                }
            }
        })
    }

    override fun handleIntentUri(uri: Uri) {
        val uriText = uri.toString()
        // A parsed profile is passed to the import dialog rather than saved directly.
        val profile = Util.parseUriText(uriText)
        if (profile == null) {
            if (view.isActive) {
                view.showImportError()
            }
        } else {
            if (view.isActive) {
                view.showImportDialog(profile)
            }
        }
    }

    override fun setDefaultProfileId(profileId: Int) {
        repository.setDefaultProfile(profileId)
    }

    override fun getDefaultProfileId(): Int {
        return repository.getDefaultProfileId()
    }

    override fun importFromUrl(uri: Uri) {
        val client = OkHttpClient()
        val request: Request
        try {
            // Request.Builder.url throws on a malformed URL, so a bad link reports an import error
            // without starting a call. These view calls have no isActive check.
            request = Request.Builder().url(uri.toString()).build()
        } catch (e: Exception) {
            view.showImportError()
            return
        }
        view.setLoadingIndicator(true)
        // OkHttp runs these callbacks on its own threads, so every view update inside them is
        // posted to the main thread.
        client.newCall(request).enqueue(object: Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                appExecutors.mainThread.execute {
                    if (view.isActive) {
                        view.setLoadingIndicator(false)
                        view.showImportError()
                    }
                }
            }

            override fun onResponse(call: Call?, response: Response?) {
                response?.let {
                    if (it.isSuccessful) {
                        val body = it.body()
                        try {
                            // A null body is treated as empty text, which parseString reports as
                            // an import error. The loading indicator is turned off first, since
                            // parseString never turns it off.
                            val content = body?.string() ?: ""
                            appExecutors.mainThread.execute {
                                if (view.isActive) view.setLoadingIndicator(false)
                                parseString(content)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            appExecutors.mainThread.execute {
                                if (view.isActive) {
                                    view.setLoadingIndicator(false)
                                    view.showImportError()
                                }
                            }
                        } finally {
                            try {
                                // The body is closed after every read attempt, and any error from
                                // closing it is ignored.
                                body?.close()
                            } catch (e: Exception) {}
                        }
                    } else {
                        // An unsuccessful response is closed before the error is reported, since
                        // its body is never read.
                        it.close()
                        appExecutors.mainThread.execute {
                            if (view.isActive) {
                                view.setLoadingIndicator(false)
                                view.showImportError()
                            }
                        }
                    }
                }
            }

        })
    }

    override fun isShowTrafficStatistics(): Boolean {
        val key = App.app.getString(R.string.settings_key_save_traffic_statistics)
        // The setting is stored as a string with "false" as the default; toBoolean yields true
        // only for "true" in any letter case, and any other value gives false.
        val settings = repository.getSettings(key, "false")
        return try {
            settings.toBoolean()
        } catch (e: Exception) {
            false
        }
    }

    override fun canClickSwitch(): Boolean {
        val key = App.app.getString(R.string.settings_key_click_switch)
        // Unlike the traffic setting, this one is read directly from App.settings as a boolean,
        // defaulting to false.
        return App.settings.getBoolean(key, false)
    }

}
