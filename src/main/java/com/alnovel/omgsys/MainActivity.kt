/*
 * Hosts a five-tab screen whose tab fragments are declared in the layout, together with a sliding
 * side menu, and overlays extra screens by replacing the content of fragment_layout_main. Tabs are
 * switched by hiding all tab fragment views and showing one. setCurrentTab keeps m_nCurrentTab and
 * the bottom icons in step, and addToBackStack records the tab history. Side-menu items and bottom
 * buttons call the same tab methods or open fragments and web pages. onResume rebuilds the menu
 * header for the signed-in or signed-out state, and logout clears the stored session and restarts
 * at the splash screen.
 */
package com.alnovel.omgsys

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.navigation.NavController
import com.alnovel.omgsys.manager.DataManager
import com.alnovel.omgsys.ui.accountsettings.AccountSettingsFragment
import com.alnovel.omgsys.ui.activities.LoginActivity
import com.alnovel.omgsys.ui.activities.SplashActivity
import com.alnovel.omgsys.ui.activities.ui.webcontent.WebContentFragment
import com.alnovel.omgsys.ui.electrnoicresary.ElectronicRosaryFragment
import com.alnovel.omgsys.ui.home.HomeFragment
import com.alnovel.omgsys.ui.notifications.NotificationsFragment
import com.alnovel.omgsys.ui.notifications.dummy.NotificationContent
import com.alnovel.omgsys.ui.search.SearchFragment
import com.alnovel.omgsys.ui.setttings.SettingsFragment
import com.alnovel.omgsys.util.AppUtil
import com.alnovel.omgsys.util.PrefUti
import com.alnovel.omgsys.widgets.DefaultTextView
import com.bumptech.glide.Glide
import com.renbelor.activities.ui.createaccount.CreateNewAccountFragment
import com.yarolegovich.slidingrootnav.SlideGravity
import com.yarolegovich.slidingrootnav.SlidingRootNav
import com.yarolegovich.slidingrootnav.SlidingRootNavBuilder
import de.hdodenhof.circleimageview.CircleImageView

class MainActivity : AppCompatActivity() {

    lateinit var navController: NavController
    /**
     * Assigned once in onCreate by the builder's inject(). It is nullable, so onResume and the
     * other methods use safe calls on it.
     */
    var slidingRootNav: SlidingRootNav? = null
    lateinit var slidingRootNavBuilder: SlidingRootNavBuilder

    /**
     * Tab fragments in index order 0 to 4, filled by initControls. setCurrentTab reads them by
     * index, so the order here defines what each tab number means.
     */
    var m_aryFragments = arrayListOf<Fragment>()
    /**
     * Starts at -1, meaning no tab shown yet, so the first setCurrentTab(0) is not skipped by its
     * same-tab check.
     */
    var m_nCurrentTab = -1
    /**
     * Must equal the size of m_aryFragments, since setCurrentTab reads indices 0 up to this count
     * and a shorter list would throw.
     */
    val MAIN_TAB_COUNT = 5
    /**
     * Holds the tab index that was current before the last real switch in setCurrentTab. It is -1
     * after the first call.
     */
    var lastCurrentTab = 0
    /**
     * Tab-index history kept by addToBackStack and unwound by moveToBackStack. It is separate from
     * the fragment manager's back stack.
     */
    var backStack = arrayListOf<Int>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Applies the language before any view is looked up, so the strings and icons set later
        // use that locale.
        DataManager.instance.updateLanguage(this, DataManager.instance.defaultLocale(this))
        val homeIcon = findViewById<ImageButton>(R.id.navigation_home)
        homeIcon.isSelected = true

        val currentLang = PrefUti.getLocale(this)
        // The drawer slides in from the right for Arabic and from the left for any other stored
        // locale.
        var isArabic = currentLang.equals("ar", ignoreCase = true)

        slidingRootNavBuilder = SlidingRootNavBuilder(this)
        slidingRootNavBuilder.withMenuLocked(false)
            .withGravity(if (isArabic) SlideGravity.RIGHT else SlideGravity.LEFT)
        // While the menu is open, taps on the content do not reach its views.
        slidingRootNavBuilder.withContentClickableWhenMenuOpened(false)
        // inject() wraps the activity content in the drawer. Every later lookup of menu views goes
        // through rootNav.layout.
        slidingRootNav = slidingRootNavBuilder
            .withMenuLayout(R.layout.drawer_layout)
            .inject()
        // Non-null alias for the listeners below. inject() has just returned, so the value is set
        // at this point.
        val rootNav = slidingRootNav!!


        // Opens search as an overlay in fragment_layout_main rather than as a tab, so it does not
        // touch m_nCurrentTab or backStack.
        rootNav.layout.findViewById<LinearLayout>(R.id.search_menu).setOnClickListener{
            rootNav.closeMenu()
            moveToFragmentTab(SearchFragment.newInstance(1))
        }
        // Returns to tab 0 without adding to backStack, then drops the overlay fragments stacked
        // on top of the tabs.
        rootNav.layout.findViewById<LinearLayout>(R.id.home_menu).setOnClickListener{
            rootNav.closeMenu()
            setCurrentTab(0)
            val manager = supportFragmentManager
            // Pop every entry of the fragment back stack
            for (i in 0 until manager.backStackEntryCount) {
                val id = manager.getBackStackEntryAt(i).id
                manager.popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
        }
        // Drawer shortcuts use the same index numbers as the bottom buttons: 1 notifications, 2
        // settings, 4 info.
        rootNav.layout.findViewById<LinearLayout>(R.id.search_notification).setOnClickListener{
            rootNav.closeMenu()
            setCurrentTab(1)
            addToBackStack(1)
        }
        rootNav.layout.findViewById<LinearLayout>(R.id.settings_menu).setOnClickListener{
            rootNav.closeMenu()
            setCurrentTab(2)
            addToBackStack(2)
        }
        rootNav.layout.findViewById<LinearLayout>(R.id.info_menu).setOnClickListener{
            rootNav.closeMenu()
            setCurrentTab(4)
            addToBackStack(4)
        }

        // Share and the social icons close the menu, then leave the app through AppUtil, with no
        // change to tabs.
        rootNav.layout.findViewById<LinearLayout>(R.id.share_menu).setOnClickListener{
            rootNav.closeMenu()
            AppUtil.shareText(this, "http://channel.example/")
        }

        rootNav.layout.findViewById<ImageView>(R.id.youtube).setOnClickListener{
            rootNav.closeMenu()
            AppUtil.openWebPage(this, "https://www.youtube.com/channel/examplechannel")
        }

        // No closeMenu here, because logout finishes this activity.
        slidingRootNav?.layout?.findViewById<LinearLayout>(R.id.logout_menu)?.setOnClickListener{
            logout()
        }
        rootNav.layout.findViewById<ImageView>(R.id.facebook).setOnClickListener{
            rootNav.closeMenu()
            AppUtil.openWebPage(this, "https://www.facebook.com/examplechannel/")
        }

        rootNav.layout.findViewById<ImageView>(R.id.twitter).setOnClickListener{
            rootNav.closeMenu()
            AppUtil.openWebPage(this, "https://twitter.com/examplechannel")
        }

        rootNav.layout.findViewById<ImageView>(R.id.instagram).setOnClickListener{
            rootNav.closeMenu()
            AppUtil.openWebPage(this, "https://instagram.com")
        }

        // Must run before setCurrentTab(0): with m_aryFragments still empty, get(0) would throw.
        initControls()
        setCurrentTab(0)
        addToBackStack(0)
    }

    private fun initControls() {
        m_aryFragments = ArrayList<Fragment>()

        // Each !! throws if the layout lacks that fragment id. The add order gives main 0,
        // notification 1, settings 2, electronic 3 and web 4.
        m_aryFragments.add(supportFragmentManager.findFragmentById(R.id.fragment_main)!!)
        m_aryFragments.add(supportFragmentManager.findFragmentById(R.id.fragment_notification)!!)
        m_aryFragments.add(supportFragmentManager.findFragmentById(R.id.fragment_settings)!!)
        m_aryFragments.add(supportFragmentManager.findFragmentById(R.id.fragment_electronic)!!)
        m_aryFragments.add(supportFragmentManager.findFragmentById(R.id.fragment_web)!!)


        // Each bottom button shows its tab and then records it in backStack, so repeated taps on
        // one tab add one entry only.
        val homeButton: ImageButton = findViewById<ImageButton>(R.id.navigation_home)
        homeButton.setOnClickListener {
            setCurrentTab(0)
            addToBackStack(0)

        }
        val notificationsButton: ImageButton = findViewById<ImageButton>(R.id.navigation_notifications)
        notificationsButton.setOnClickListener {
            setCurrentTab(1)
            addToBackStack(1)
        }
        val settingsButton: ImageButton = findViewById<ImageButton>(R.id.navigation_settings)
        settingsButton.setOnClickListener {
            setCurrentTab(2)
            addToBackStack(2)
        }
        val rosaryButton: ImageButton = findViewById<ImageButton>(R.id.electronic_rosary_fragment)
        rosaryButton.setOnClickListener {
            setCurrentTab(3)
            addToBackStack(3)
        }
        val infoButton: ImageButton = findViewById<ImageButton>(R.id.info_fragment)
        infoButton.setOnClickListener {
            setCurrentTab(4)
            addToBackStack(4)
        }
    }

    /**
     * Shows exactly one tab fragment by view visibility, with no fragment transaction. It then
     * highlights its icon and records it as current.
     */
    private fun setCurrentTab(tab_item_index: Int) {
        // A repeat tap on the current tab changes nothing, including lastCurrentTab.
        if (tab_item_index == m_nCurrentTab)
            return
        lastCurrentTab = m_nCurrentTab
        // Hides every tab first, so the previous tab needs no tracking. A fragment whose view is
        // still null is skipped by the safe call.
        for (i in 0 until MAIN_TAB_COUNT) {
            m_aryFragments.get(i).view?.visibility = View.GONE
        }
        m_aryFragments.get(tab_item_index).view?.visibility = View.VISIBLE
        selectSelectedIconAndDeselectOtherWithIndex(tab_item_index)
        (m_aryFragments.get(tab_item_index)).onHiddenChanged(false)
        m_nCurrentTab = tab_item_index
    }


    /**
     * Skips only a repeat of the most recent entry. For [0, 1], adding 0 gives [0, 1, 0], and
     * adding 0 again leaves it unchanged.
     */
    fun addToBackStack(index: Int) {
        if (backStack.size > 0) {
            if (backStack.last() == index) {
                return
            }
        }

        backStack.add(index)
    }

    /**
     * Pops the latest tab and shows the one before it. For [0, 1, 2] the list becomes [0, 1] and
     * tab 1 is shown.
     */
    fun moveToBackStack() {
        if (backStack.size == 0) {
            return
        }

        backStack.removeAt(backStack.lastIndex)

        // If the popped entry was the only one, the list is now empty and the current tab stays on
        // screen.
        if (backStack.size == 0) {
            return
        }
        setCurrentTab(backStack.last())
    }

    /**
     * Resets every child of bottom_nav to not selected. The five known buttons also get their
     * unselected drawable back, and other children only lose the selected flag.
     */
    private fun updateToUnselect() {
        for (item in findViewById<LinearLayout>(R.id.bottom_nav).children) {
            item.isSelected = false
            // Each branch looks the button up again by id, which is the same view as item.
            when (item.id) {
                R.id.navigation_home -> findViewById<ImageButton>(R.id.navigation_home).setImageDrawable(
                    ContextCompat.getDrawable(this, R.drawable.homeunselected)
                )
                R.id.navigation_notifications -> findViewById<ImageButton>(R.id.navigation_notifications).setImageDrawable(
                    ContextCompat.getDrawable(this, R.drawable.group_1229)
                )
                R.id.navigation_settings -> findViewById<ImageButton>(R.id.navigation_settings).setImageDrawable(
                    ContextCompat.getDrawable(this, R.drawable.gear)
                )
                R.id.electronic_rosary_fragment -> findViewById<ImageButton>(R.id.electronic_rosary_fragment).setImageDrawable(
                    ContextCompat.getDrawable(this, R.drawable.pray)
                )
                R.id.info_fragment -> findViewById<ImageButton>(R.id.info_fragment).setImageDrawable(
                    ContextCompat.getDrawable(this, R.drawable.noun_info_2746478)
                )
            }
        }
    }

    /**
     * Opens a new instance of the tab's fragment as an overlay in fragment_layout_main, then marks
     * that button selected with its highlighted icon. It does not clear the other buttons or
     * change m_nCurrentTab.
     */
    fun navigate(id: Int) {
        when (id) {
            R.id.navigation_home -> {
                moveToFragmentTab(HomeFragment())
                findViewById<ImageButton>(R.id.navigation_home).isSelected = true
                findViewById<ImageButton>(R.id.navigation_home).setImageDrawable(
                    ContextCompat.getDrawable(this, R.drawable.group_1227)
                )
            }
            R.id.navigation_notifications -> {
                moveToFragmentTab(NotificationsFragment.newInstance())
                findViewById<ImageButton>(R.id.navigation_notifications).isSelected = true
                findViewById<ImageButton>(R.id.navigation_notifications).setImageDrawable(
                    ContextCompat.getDrawable(this, R.drawable.notificationsselectedb)
                )
            }
            R.id.navigation_settings -> {
                moveToFragmentTab(SettingsFragment.newInstance())
                findViewById<ImageButton>(R.id.navigation_settings).isSelected = true
                findViewById<ImageButton>(R.id.navigation_settings).setImageDrawable(
                    ContextCompat.getDrawable(this, R.drawable.settingsselected)
                )
            }
            R.id.electronic_rosary_fragment -> {
                moveToFragmentTab(ElectronicRosaryFragment.newInstance())
                findViewById<ImageButton>(R.id.electronic_rosary_fragment).isSelected = true
                findViewById<ImageButton>(R.id.electronic_rosary_fragment).setImageDrawable(
                    ContextCompat.getDrawable(this, R.drawable.rosryselectedb)
                )
            }
            R.id.info_fragment -> {
                moveToFragmentTab(WebContentFragment())
                findViewById<ImageButton>(R.id.info_fragment).isSelected = true
                findViewById<ImageButton>(R.id.info_fragment).setImageDrawable(
                    ContextCompat.getDrawable(this, R.drawable.aboutappselectedb)
                )
            }

        }
    }

    /**
     * Maps a tab index to its button id. An unknown index, such as the starting -1, passes 0,
     * which matches no button, so all icons are left unselected.
     */
    fun selectSelectedIconAndDeselectOtherWithIndex(id: Int) {
        when (id) {
            0 -> selectSelectedIconAndDeselectOther(R.id.navigation_home)
            1 -> selectSelectedIconAndDeselectOther(R.id.navigation_notifications)
            2 -> selectSelectedIconAndDeselectOther(R.id.navigation_settings)
            3 -> selectSelectedIconAndDeselectOther(R.id.electronic_rosary_fragment)
            4 -> selectSelectedIconAndDeselectOther(R.id.info_fragment)
            else -> selectSelectedIconAndDeselectOther(0)
        }
    }

    /**
     * Selection is shown by swapping drawables, not by isSelected. updateToUnselect also clears
     * that flag on every child.
     */
    fun selectSelectedIconAndDeselectOther(id: Int) {

        // Resets all icons first, so only the matched button ends up highlighted.
        updateToUnselect()

        when (id) {

            R.id.navigation_home -> {
                findViewById<ImageButton>(R.id.navigation_home).setImageDrawable(
                    ContextCompat.getDrawable(this, R.drawable.group_1227)
                )
            }
            R.id.navigation_notifications -> {
                findViewById<ImageButton>(R.id.navigation_notifications).setImageDrawable(
                    ContextCompat.getDrawable(this, R.drawable.notificationsselectedb)
                )
            }
            R.id.navigation_settings -> {
                findViewById<ImageButton>(R.id.navigation_settings).setImageDrawable(
                    ContextCompat.getDrawable(this, R.drawable.settingsselected)
                )
            }
            R.id.electronic_rosary_fragment -> {
                findViewById<ImageButton>(R.id.electronic_rosary_fragment).setImageDrawable(
                    ContextCompat.getDrawable(this, R.drawable.rosryselectedb)
                )
            }
            R.id.info_fragment -> {
                findViewById<ImageButton>(R.id.info_fragment).setImageDrawable(
                    ContextCompat.getDrawable(this, R.drawable.aboutappselectedb)
                )
            }

        }
    }

    /**
     * Runs on every return to the screen, so the header picks up sign-in and sign-out done in
     * other screens.
     */
    override fun onResume() {
        super.onResume()
        // Applied on each resume, so a language change made elsewhere flips the layout direction
        // without recreating the activity.
        findViewById<ConstraintLayout>(R.id.container).layoutDirection =
            AppUtil.layoutDirection(this)
        // Closes an open menu on any touch of the container.
        findViewById<ConstraintLayout>(R.id.container).setOnTouchListener { v, event ->
            if (slidingRootNav != null) {
                if (slidingRootNav!!.isMenuOpened) {
                    slidingRootNav?.closeMenu()
                }
            }
            // Returning false leaves the touch unconsumed, so the content still receives it.
            false
        }
        // Signed-in branch. The header shows the user, tapping it opens account settings, and logout
        // is shown again.
        if (DataManager.instance.user(this) != null) {
            slidingRootNav?.layout?.findViewById<LinearLayout>(R.id.logout_menu)?.visibility = View.VISIBLE
            slidingRootNav?.layout?.findViewById<DefaultTextView>(R.id.welcome_label)?.text =
                    getString(R.string.welcome)
            slidingRootNav?.layout?.findViewById<DefaultTextView>(R.id.name_label)?.text =
                "" + DataManager.instance.user(this)?.name
            // Clears the header listeners first. The new ones set just below then replace them,
            // and tapping the welcome text, the name or the avatar opens account settings.
            slidingRootNav?.layout?.findViewById<DefaultTextView>(R.id.welcome_label)?.setOnClickListener(null)
            slidingRootNav?.layout?.findViewById<DefaultTextView>(R.id.name_label)?.setOnClickListener(null)
            // AppUtil.requestOptionsAvatar() is set as the default request options for this load.
            Glide.with(this).setDefaultRequestOptions(AppUtil.requestOptionsAvatar())
                .load(DataManager.instance.user(this)?.imagePath())
                .into(slidingRootNav!!.layout.findViewById<CircleImageView>(R.id.profile_image_view))
            slidingRootNav?.layout?.findViewById<DefaultTextView>(R.id.welcome_label)?.setOnClickListener {
                slidingRootNav?.closeMenu()
                moveToFragmentTab(AccountSettingsFragment.newInstance())
            }
            slidingRootNav?.layout?.findViewById<DefaultTextView>(R.id.name_label)?.setOnClickListener {
                slidingRootNav?.closeMenu()
                moveToFragmentTab(AccountSettingsFragment.newInstance())
            }
            slidingRootNav?.layout?.findViewById<CircleImageView>(R.id.profile_image_view)
                ?.setOnClickListener {
                    slidingRootNav?.closeMenu()
                    moveToFragmentTab(AccountSettingsFragment.newInstance())
                }

        } else {
            // Signed out: the welcome text opens the login activity, and the name text opens
            // account creation inside this activity.
            slidingRootNav?.layout?.findViewById<DefaultTextView>(R.id.welcome_label)
                ?.setOnClickListener {
                    slidingRootNav?.closeMenu()
                    val intent = Intent(this, LoginActivity::class.java)
                    startActivity(intent)
                }
            // These two listeners replace any set by an earlier signed-in resume. The avatar
            // listener is not reset here.
            slidingRootNav?.layout?.findViewById<DefaultTextView>(R.id.name_label)
                ?.setOnClickListener {
                    slidingRootNav?.closeMenu()
                    moveToFragmentTab(CreateNewAccountFragment.newInstance())
                }


            // Hides logout while signed out. The signed-in branch shows it again.
            slidingRootNav?.layout?.findViewById<LinearLayout>(R.id.logout_menu)?.visibility =
                View.GONE

        }

    }

    /**
     * Same overlay replace as moveToFragmentTab, plus slide animations. The last two animations
     * play when the entry is popped.
     */
    fun moveToFragment(fragment: Fragment) {
        slidingRootNav?.closeMenu()
        // Every overlay is pushed under the same back-stack name, the activity class name.
        // commitAllowingStateLoss lets the commit go through after state is saved, at the risk of
        // it being lost on restore.
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.exit_to_left,
                R.anim.enter_from_left,
                R.anim.exit_to_right
            ).replace(R.id.fragment_layout_main, fragment).addToBackStack(this::class.java.name).commitAllowingStateLoss()
    }

    /**
     * Replaces the overlay container without animation and adds an entry, so Back pops it and
     * shows what was there before.
     */
    fun moveToFragmentTab(fragment: Fragment) {
        slidingRootNav?.closeMenu()
        supportFragmentManager.beginTransaction().replace(R.id.fragment_layout_main, fragment).addToBackStack(this::class.java.name)
            .commitAllowingStateLoss()
    }
    /**
     * super pops the newest fragment back-stack entry, or finishes the activity when there is
     * none. The tab history in backStack is not used here.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        // When a fragment is still visible after the pop, the icon for m_nCurrentTab is
        // highlighted again, because overlays opened by navigate may have marked another button.
        if(getVisibleFragment()!=null) {
            selectSelectedIconAndDeselectOtherWithIndex(m_nCurrentTab)
        }
    }
    /**
     * Returns the first fragment in the manager's list that is visible, or null if none is.
     */
    private fun getVisibleFragment(): Fragment? {
        val fragmentManager: FragmentManager = this.supportFragmentManager
        val fragments = fragmentManager.fragments
        if (fragments != null) {
            for (fragment in fragments) {
                // isVisible is true only when the fragment is added, not hidden, and its view is
                // attached and shown.
                if (fragment != null && fragment.isVisible) return fragment
            }
        }
        return null
    }


    /**
     * Clears the in-memory notification items, the login flag, the login info and the token, then
     * restarts at the splash screen.
     */
    protected fun logout() {
        NotificationContent.ITEMS.clear()
        PrefUti.setLogin(this, false)
        PrefUti.setLoginInfo(this, null)
        PrefUti.setSharedString(PrefUti.token, null, this)
        val intent = Intent(this, SplashActivity::class.java)
        // Marks the splash launch as coming from inside the app.
        intent.putExtra(SplashActivity.isFromInternal, true)
        // CLEAR_TOP removes activities above an existing splash instance, and NEW_TASK starts it
        // as a task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        // Finishes this activity, so Back from the splash cannot return to the signed-in screen.
        finish()

    }
}
