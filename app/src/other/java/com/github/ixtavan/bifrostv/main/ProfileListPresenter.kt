/*
 * Drives the profile list screen from ProfileRepository and controls the background proxy through
 * MainContract.BgService. Constructing it registers it with the view, and start triggers
 * loadProfiles, which asks the repository to refresh and then fetches the profiles. Clipboard
 * text, raw config files, intent URIs and remote URLs are parsed into Profile objects with Util
 * helpers. Each is then saved, except an intent URI, which opens an import dialog. proxyStart has
 * the repository resolve a profile's hosts before the service is asked to start. Each callback
 * checks view.isActive before updating the view, and OkHttp results reach the view or parseString
 * only through the main-thread executor.
 */
package com.github.ixtavan.bifrostv.main

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import android.util.Log
import com.github.ixtavan.bifrostv.App
import com.github.ixtavan.bifrostv.R
import com.github.ixtavan.bifrostv.data.Profile
import com.github.ixtavan.bifrostv.data.source.ProfileDataSource
import com.github.ixtavan.bifrostv.data.source.ProfileRepository
import com.github.ixtavan.bifrostv.util.AppExecutors
import com.github.ixtavan.bifrostv.util.Util
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject

class ProfileListPresenter(
        private val repository: ProfileRepository,
        private val appExecutors: AppExecutors,
        val view: MainContract.ProfileListView,
        private val service: MainContract.BgService

) : MainContract.ProfileListPresenter {
    init {
        view.setPresenter(this)
    }

    override fun start() {
        loadProfiles()
    }

    override fun loadProfiles() {
        // The indicator is raised only for an active view, but the refresh and fetch run either
        // way.
        if (view.isActive()) {
            view.setLoadingIndicator(true)
        }

        // refreshProfiles precedes every fetch, so each save, copy, delete and import that reloads
        // asks the repository to refresh first.
        repository.refreshProfiles()

        repository.getProfiles(object : ProfileDataSource.LoadProfilesCallback {
            override fun onProfilesLoaded(profiles: List<Profile>) {
                if (!view.isActive()) {
                    return
                }

                view.setLoadingIndicator(false)

                if (profiles.isNotEmpty()) {
                    view.showProfiles(profiles)
                } else {
                    view.showNoProfile()
                }
            }

            // Unlike an empty list, which shows the no-profile state, unavailable data shows an
            // error.
            override fun onDataNotAvailable() {
                if (!view.isActive()) {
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
        // Reset the id and timestamps so the copy is stored as a new profile
        val copy = profile.copy(id = 0, createdAt = 0L, updatedAt = 0L)
        repository.saveProfile(copy)
        loadProfiles()
    }

    override fun saveProfile(profile: Profile) {
        // The success message is shown before the reload starts.
        repository.saveProfile(profile)
        if (view.isActive()) {
            view.showImportSuccess()
        }
        loadProfiles()
    }

    override fun removeProfile(profile: Profile) {
        // Deletion is by id; after the reload the floating button is shown again if the view is
        // active.
        repository.deleteProfile(profile.id)
        loadProfiles()
        if (view.isActive()) {
            view.setFabVisibility(true)
        }
    }

    override fun proxyStart(profile: Profile?) {
        // Without a profile, only an error is shown, and only to an active view; nothing reaches
        // the service.
        if (profile == null) {
            if (!view.isActive()) {
                return
            }
            view.showNoSelectedProfileError()
        } else {
            // The view gets state 10 before resolution, 11 once hosts resolve, 0 on signature or
            // system errors, and 12 after an unknown-host error. These numbers are only passed
            // through here.
            view.showHostResolveState(10)
            repository.resolveProfileHosts(profile, object : ProfileDataSource.ResolveProfileHostsCallback {
                override fun onHostsResolved(hostMap: Map<String, String>) {
                    if (view.isActive()) {
                        view.showHostResolveState(11)
                    }

                    // The service starts with the profile id and the resolved host map even when
                    // the view is no longer active.
                    service.startProxy(
                            profile.id,
                            hostMap
                    )
                }

                override fun onSigError() {
                    if (view.isActive()) {
                        view.showHostResolveState(0)
                        view.showSigError()
                    }
                }

                override fun onSystemError() {
                    if (view.isActive()) {
                        view.showHostResolveState(0)
                        view.showSystemError()
                    }
                }

                override fun onResolveFailed() {
                    if (view.isActive()) {
                        view.showUnknownHostError()
                        // Here the error is shown before the state changes, the reverse of the
                        // other two failure callbacks.
                        view.showHostResolveState(12)
                    }
                }
            })
        }
    }

    override fun proxyStop() {
        service.stop()
    }

    override fun proxyState(): Int {
        return service.state
    }

    override fun proxyReload(profile: Profile?) {
        if (profile == null) {
            if (!view.isActive()) {
                return
            }
            view.showNoSelectedProfileError()
        } else {
            // The service receives a Runnable that reruns proxyStart for the same profile, so
            // hosts are resolved again when the service runs it.
            service.reloadProxy(Runnable {
                proxyStart(profile)
            })
        }
    }

    override fun isProxyServiceBound(): Boolean {
        return service.isServiceBound
    }

    override fun generateQRCode(profile: Profile, type: Int, size: Int) {
        if (view.isActive()) {
            view.setLoadingIndicator(true)
        }
        repository.getQRCode(profile, type, size, object : ProfileDataSource.QRCodeCallback {
            override fun onQRCodeGenerated(bitmap: Bitmap) {
                if (view.isActive()) {
                    view.setLoadingIndicator(false)
                    view.showQRCode(bitmap)
                }
            }

            // Failure only clears the indicator; no message is shown.
            override fun onQRCodeGenerateFailed() {
                if (view.isActive()) {
                    view.setLoadingIndicator(false)
                }
            }
        })
    }

    override fun saveRawConfig(name: String, content: String, filePath: String) {
        // A null result means the content could not be parsed; the given name then overrides
        // whatever the parser set.
        val profile = Util.parseRawConfig(content, filePath)
        if (profile == null) {
            if (view.isActive()) {
                view.showImportError()
            }
            return
        }
        profile.name = name
        // This path saves without showing success or reloading the list.
        repository.saveProfile(profile)
    }

    override fun parseString(text: String) {
        Log.d("MAIN", "import from clipboard")
        // The branch depends on whether JSONObject accepts the text; any text it accepts is
        // treated as a complete config.
        val json: JSONObject? = try {
            JSONObject(text)
        } catch (e: JSONException) {
            null
        }
        if (json != null) {
            //Vanilla V2Ray Config
            val profile = Util.parseRawConfig(text, App.app.filesDir.absolutePath)
            if (profile != null) {
                profile.name = App.app.getString(R.string.custom_profile_name)
                repository.saveProfile(profile)
                if (view.isActive()) {
                    view.showImportSuccess()
                    // The list is reloaded only when the view is active.
                    loadProfiles()
                }
            } else if (view.isActive()) {
                view.showImportError()
            }
        } else {//proxylink or base64
            // Text that is not valid Base64 makes decode throw, which leaves an empty string.
            val base64String = try {
                val bin = Base64.decode(text, Base64.DEFAULT)
                String(bin)
            } catch (e: IllegalArgumentException) {
                ""
            }
            // Text without "://" that decodes to non-blank content is replaced by its decoded
            // form. Text containing "://", such as a share link, is used as it stands even if it
            // also decodes.
            val data = if (base64String.isNotBlank() and (!text.contains("://"))) base64String else text
            val profiles = Util.findAllProfile(data)
            println(profiles.size)
            // If no profile is found, the error is shown and the method returns with nothing
            // saved.
            if (profiles.isNotEmpty()) {
                // Each found profile is saved separately, so one import can add several profiles.
                for (p in profiles) {
                    repository.saveProfile(p)
                }
            } else {
                if (view.isActive()) {
                    view.showImportError()
                }
                return
            }
            if (view.isActive()) {
                view.showImportSuccess()
                loadProfiles()
            }
        }
    }

    override fun reorderList(list: List<Profile>) {
        // Positions become idx values in list order, for example three profiles get 0, 1 and 2,
        // and the whole list is then persisted in one call.
        for ((idx, profile) in list.withIndex()) {
            profile.idx = idx
        }
        repository.updateProfiles(list)
    }

    override fun exportRawConfig(context: Context, profile: Profile) {
        repository.exportProfile(context, profile, object : ProfileDataSource.ExportConfigCallback {
            override fun onExportSuccess(filePath: String) {
                if (view.isActive()) {
                    view.showExportSuccess(filePath)
                }
            }

            override fun onExportFailed() {
                if (view.isActive()) {
                    view.showExportError()
                }
            }
        })
    }

    override fun handleIntentUri(uri: Uri) {
        // The parsed profile is not saved here but handed to showImportDialog.
        val profile = Util.parseUriText(uri.toString())
        if (profile == null) {
            if (view.isActive()) {
                view.showImportError()
            }
        } else {
            if (view.isActive()) {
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
        // A new client is built on each import.
        val client = OkHttpClient()
        // OkHttp's builder throws on text that is not an http or https URL, which ends the import
        // with an error before any request.
        val request = try {
            Request.Builder()
                    .url(uri.toString())
                    .build()
        } catch (e: Exception) {
            view.showImportError()
            return
        }
        view.setLoadingIndicator(true)
        // enqueue delivers callbacks on an OkHttp background thread, so every view update below is
        // posted to appExecutors.mainThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                appExecutors.mainThread.execute {
                    if (view.isActive()) {
                        view.setLoadingIndicator(false)
                        view.showImportError()
                    }
                }
            }

            override fun onResponse(call: Call?, response: Response?) {
                if (response != null) {
                    if (response.isSuccessful) {
                        var body: ResponseBody? = null
                        try {
                            body = response.body()
                            // The body is read into a string here, on the network thread, so that
                            // only the string crosses to the main thread; parseString touches the
                            // view and repository, and never turns the loading indicator off.
                            val bodyText = body?.string() ?: ""
                            appExecutors.mainThread.execute {
                                if (view.isActive()) view.setLoadingIndicator(false)
                                parseString(bodyText)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            appExecutors.mainThread.execute {
                                if (view.isActive()) {
                                    view.setLoadingIndicator(false)
                                    view.showImportError()
                                }
                            }
                        } finally {
                            // The body is closed after success or failure, and errors from closing
                            // are ignored.
                            try {
                                body?.close()
                            } catch (e: Exception) {
                            }
                        }
                    } else {
                        // An unsuccessful status closes the response without reading it and
                        // reports an import error.
                        response.close()
                        appExecutors.mainThread.execute {
                            if (view.isActive()) {
                                view.setLoadingIndicator(false)
                                view.showImportError()
                            }
                        }
                    }
                }
            }

        })
    }
}
