/*
 * Fetches a search list from the server and shows it as two tabbed result lists, or reports an
 * error or logout instead. onCreate reads the session from the intent and calls
 * ListController.load. If the session is still logged in, load starts FetchTask, which fetches and
 * parses off the main thread and then passes the mapped result code to handleResult. When
 * handleResult returns true, showResult builds the tab UI. The activity owns the shared `common`,
 * `http`, `task` and `ctrl`. The controller keeps the parser and message that parseResponse sets,
 * so showResult and setupPager depend on parseResponse having run first.
 */
package jp.ne.lanretix.ks.android

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import app.form.LoginSession
import app.form.XmlParser
import page.PageInfo
import app.event.ProgressDialog
import app.event.SearchListFragment
import app.xml.CompanySearchParser
import java.io.IOException
import java.io.InputStream

class SfaSearchList : AppCompatActivity() {

    private lateinit var common: LoginSession
    private lateinit var task: FetchTask
    private lateinit var http: PageInfo
    private lateinit var ctrl: ListController

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.noview)

        // The session must be sent under "LibCommon". A missing or differently typed extra makes
        // this cast throw, so the activity cannot start without it.
        common = intent.getSerializableExtra("LibCommon") as LoginSession
        // A single PageInfo serves each fetch, and FetchTask disconnects it after parsing.
        http = PageInfo(0, 0, 0)
        ctrl = ListController(this)
        // The window keeps the placeholder `noview` layout until showResult replaces it with the
        // list layout.
        ctrl.load()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.basis, menu)
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Cancelling with true interrupts the worker, and AsyncTask then calls onCancelled
            // instead of onPostExecute, so the progress dialog is still dismissed.
            task.cancel(true)
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_logout) {
            // Logging out saves empty strings over the stored cookie and domain, then showError
            // clears the session and reports logout with no message.
            common.saveSsoCookie(this, "")
            common.saveSsoDomain(this, "")
            ctrl.showError("")
        }
        return true
    }

    /**
     * The task holds the activity directly and reaches its session, PageInfo and controller
     * through it, so those must be initialised before execute is called.
     */
    @SuppressLint("StaticFieldLeak")
    class FetchTask(
        private val activity: SfaSearchList,
        private val uri: String,
    ) : AsyncTask<String, Void, Int>() {
        /**
         * This flag is cleared on cancellation, so a result that arrives late changes no UI.
         */
        private var active = true
        private lateinit var progress: ProgressDialog

        override fun onPreExecute() {
            progress = ProgressDialog(activity)
            progress.setMessage(activity.getText(R.string.msg_nowloading).toString())
            progress.show()
        }

        override fun doInBackground(vararg param: String?): Int? {
            // Both the network read and parseResponse run on the worker thread, so parsing never
            // blocks the UI.
            val body = activity.common.fetchStreamWithRetry(activity, activity.http, uri, null, 3)
            val flg = activity.ctrl.parseResponse(body)
            // Disconnect comes only after parseResponse, because parsing reads directly from the
            // open stream.
            activity.http.disconnect()
            return flg
        }

        override fun onPostExecute(flg: Int?) {
            onResult(flg)
        }

        override fun onCancelled() {
            active = false
            progress.dismiss()
        }

        private fun onResult(flg: Int?) {
            if (active) {
                // A false result means handleResult has already shown an error page or a logout,
                // so showResult is skipped.
                if (activity.ctrl.handleResult(flg!!)) {
                    activity.ctrl.showResult()
                }
                progress.dismiss()
            }
        }
    }

    /**
     * The returning activity can hand back an updated session, a toast message and a logout flag.
     * Only when "LogoutFlag" is true does the "ErrorMsg" text, or "" if it is absent, go to
     * showError.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        var text = ""
        var error = false
        if (intent != null) {
            common = intent.getSerializableExtra("LibCommon") as LoginSession
            val errmsg = intent.getCharSequenceExtra("ErrorMsg")
            text = errmsg?.toString() ?: ""
            val msg = intent.getCharSequenceExtra("resultMessage")?.toString() ?: ""
            if (msg.isNotEmpty()) {
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
            error = intent.getBooleanExtra("LogoutFlag", false)
        }
        if (ctrl != null && error) {
            ctrl.showError(text)
        }
    }

    /**
     * Holds the parsed results and message between the background parse and the UI build, and
     * turns result codes into error handling or the tab display.
     */
    class ListController(private val activity: SfaSearchList) {
        /**
         * parseResponse sets this to the default text or to a decoded server message. showResult
         * and the code 7 branch of handleResult then read it.
         */
        private var message: String? = null
        /**
         * The order matches pager positions: index 0 is the company list and index 1 is the user
         * list. The size of this array sets the page count.
         */
        private val tabTitles = arrayOf("共有絞り込み条件", "絞り込み条件")
        private lateinit var viewPager: ViewPager2
        private lateinit var tabLayout: TabLayout
        private lateinit var xml: CompanySearchParser

        fun load() {
            // Any nonzero return stops the fetch, and the activity goes straight to the logout
            // path.
            if (activity.common.isLoggedOut(activity) != 0) {
                showError("")
                return
            }
            val url = activity.common.buildUrl(
                activity.getText(R.string.url_sfa_search_list_get).toString(),
            )
            // The task is stored on the activity so the back key can cancel it.
            activity.task = FetchTask(activity, url)
            activity.task.execute()
        }

        fun showError(text: String) {
            activity.common.clearAllSessionData(activity)
            LoginSession.setLogoutResult(activity, activity.common, text)
        }

        fun setupBackButton() {
            // This lookup only succeeds once showResult has set the sfa_search_list layout, so
            // setupBackButton must not be called earlier.
            activity.findViewById<Button>(R.id.button_back)!!.setOnClickListener {
                activity.finish()
            }
        }

        fun setupPager() {
            viewPager = activity.findViewById<ViewPager2>(R.id.view_pager)!!
            tabLayout = activity.findViewById<TabLayout>(R.id.tabs)!!
            viewPager.adapter = object : FragmentStateAdapter(activity) {
                override fun getItemCount() = tabTitles.size

                override fun createFragment(position: Int): Fragment {
                    // Page 0 gets companyResults and page 1 gets userResults, both from the parser
                    // filled by parseResponse.
                    val results = if (position == 0) xml.companyResults else xml.userResults
                    return SearchListFragment.FACTORY.create(activity.common, results)
                }
            }
            val config = TabLayoutMediator.TabConfigurationStrategy { tab, position ->
                tab.text = tabTitles[position]
            }
            // attach links tab selection to pager swipes and labels each tab from tabTitles by
            // position.
            TabLayoutMediator(tabLayout, viewPager, config).attach()
        }

        fun showResult() {
            // An empty title is treated as no list data. It shows an error page and then reports
            // login result 4 with the stored message.
            if (xml.title == "") {
                activity.common.showErrorPage(
                    activity,
                    activity.common.resultCode,
                    activity.getText(R.string.sfa_common_search_list).toString(),
                    message,
                )
                activity.common.onLoginResult(
                    4,
                    activity.getText(R.string.emsg_0004).toString(),
                    message,
                )
            } else {
                // The keyboard is hidden before the new layout appears, so no input field can open
                // it on entry.
                activity.window.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN,
                )
                activity.setContentView(R.layout.sfa_search_list)
                val image = BitmapFactory.decodeResource(
                    activity.resources,
                    R.drawable.icon_sfa_search_list,
                )
                activity.common.setNaviContents(activity, image, xml.title, 4)
                activity.common.setNaviListeners(
                    activity,
                    View.OnClickListener {
                        // CLEAR_TOP returns to an existing SfaHome and closes the activities above
                        // it, this list included.
                        val intent = Intent(activity, SfaHome::class.java)
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        activity.common.startActivityForResultChecked(
                            activity,
                            intent,
                            0,
                            true,
                        )
                    },
                    null,
                )
                setupBackButton()
                setupPager()
            }
        }

        /**
         * Maps the session result code, then either decodes a server message or parses list data.
         * Codes 9, 2, 10 and 7 read only the "message" text. Other codes parse the list, and a
         * failed parse or a null body gives -1. For example, mapped code 0 with a successful parse
         * returns 0, which handleResult treats as success.
         */
        fun parseResponse(body: InputStream?): Int {
            var result = activity.common.mapResultCode(
                activity,
                activity.common.resultCode,
            )
            // A new parser on each call keeps results from an earlier fetch from leaking into this
            // one.
            xml = CompanySearchParser()
            message = activity.getText(R.string.msg_data_default).toString()
            if (body != null) {
                // These result codes carry a server message instead of list data
                when (result) {
                    9, 2, 10 ->
                        message = activity.common.urlDecode(
                            XmlParser().parseText(body, "UTF-8", "result", "message"),
                        )

                    7 ->
                        message = activity.common.urlDecode(
                            XmlParser().parseText(body, "UTF-8", "result", "message"),
                        )

                    else ->
                        result = if (xml.parse(activity.common, body)) {
                            result
                        } else {
                            -1
                        }
                }
            } else {
                result = -1
            }
            // The stream is closed on every path. An IOException here is only printed and does not
            // change the returned code.
            if (body != null) {
                try {
                    body.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            return result
        }

        /**
         * Returns true only when the list should be displayed. Codes 4 and 7 log out, using the
         * stored server message for 7. Codes -1 and 8 show an error page with a fixed message.
         * Codes 2 and any other unlisted value continue to showResult.
         */
        fun handleResult(result: Int): Boolean {
            return when (result) {
                2 ->
                    true

                4 -> {
                    showError(
                        activity.getText(R.string.emsg_0002).toString(),
                    )
                    false
                }

                7 -> {
                    showError(message!!)
                    false
                }

                -1 -> {
                    activity.common.showErrorPage(
                        activity,
                        activity.common.resultCode,
                        activity.getText(R.string.emsg_0000).toString(),
                        activity.getText(R.string.emsg_1001).toString(),
                    )
                    false
                }

                8 -> {
                    activity.common.showErrorPage(
                        activity,
                        activity.common.resultCode,
                        activity.getText(R.string.emsg_0000).toString(),
                        activity.getText(R.string.emsg_1000).toString(),
                    )
                    false
                }

                else -> true
            }
        }
    }
}
