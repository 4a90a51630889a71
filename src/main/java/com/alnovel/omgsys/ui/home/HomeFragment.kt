/*
 * Builds the home screen by inflating its layout, storing the root in a HomeViewModel, and wiring
 * each tile to swap a new screen into R.id.fragment_layout through moveToFragment. updateBasicUI
 * finds every view through rootView(), which reads the root back from the view model. Because of
 * this, onCreateView must set homeViewModel and its root before updateBasicUI runs. When the
 * fragment becomes hidden, it attaches a logout handler to the side menu's logout entry.
 */
package com.alnovel.omgsys.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.alnovel.omgsys.MainActivity
import com.alnovel.omgsys.R
import com.alnovel.omgsys.constants.ServerUrls
import com.alnovel.omgsys.fragment.BaseFragment
import com.alnovel.omgsys.manager.DataManager
import com.alnovel.omgsys.ui.accountsettings.AccountSettingsFragment
import com.alnovel.omgsys.ui.activities.ui.webcontent.WebContentFragment
import com.alnovel.omgsys.ui.channelprograms.ChannelProgramFragment
import com.alnovel.omgsys.ui.programschedule.ProgramScheduleItemFragment
import com.alnovel.omgsys.ui.videos.VideosItemFragment
import com.alnovel.omgsys.util.AppUtil
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView

class HomeFragment : BaseFragment() {

    private lateinit var homeViewModel: HomeViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // NewInstanceFactory builds a fresh HomeViewModel outside the fragment's ViewModelStore,
        // so each onCreateView call gets a new instance that does not survive a configuration
        // change.
        homeViewModel =
            ViewModelProvider.NewInstanceFactory().create(HomeViewModel::class.java)

        val root = inflater.inflate(R.layout.fragment_home, container, false) as ViewGroup
        // The root must be stored before updateBasicUI, because every lookup there goes through
        // rootView(), which returns this field.
        homeViewModel.rootView = root

        updateBasicUI()
        return root
    }

    override fun updateBasicUI() {
        super.updateBasicUI()

        // Nothing below runs when rootView() returns null.
        rootView()?.let { rootView ->
            rootView.apply {

                //region Click Listener
                findViewById<ConstraintLayout>(R.id.contact_us_container).setOnClickListener {
                    // Web tiles pass a ServerUrls address and a title string resource to
                    // WebContentFragment; the play button further down passes null for the title.
                    moveToFragment(WebContentFragment.newInstance(ServerUrls.contactUs, R.string.contact_us), R.id.fragment_layout)
                }

                findViewById<ConstraintLayout>(R.id.about_the_channel_container).setOnClickListener {
                    moveToFragment(WebContentFragment.newInstance(ServerUrls.aboutUS, R.string.about_the_channel), R.id.fragment_layout)
                }

                findViewById<ConstraintLayout>(R.id.asking_program_container).setOnClickListener {
                    moveToFragment(WebContentFragment.newInstance(ServerUrls.ASK, R.string.asking_program), R.id.fragment_layout)
                }

                findViewById<ConstraintLayout>(R.id.recently_added_container).setOnClickListener {
                    // true is used for the recently added tile and false for the most watched tile
                    // below.
                    moveToFragment(VideosItemFragment.newInstance(true), R.id.fragment_layout)
                }

                findViewById<ConstraintLayout>(R.id.most_watched_container).setOnClickListener {
                    moveToFragment(VideosItemFragment.newInstance(false), R.id.fragment_layout)
                }

                findViewById<ConstraintLayout>(R.id.programs_schedule_container).setOnClickListener {
                    moveToFragment(ProgramScheduleItemFragment.newInstance(), R.id.fragment_layout)
                }

                findViewById<ConstraintLayout>(R.id.interpretation_of_dreams_container).setOnClickListener {
                    moveToFragment(WebContentFragment.newInstance(ServerUrls.InterpretationOfDreams, R.string.Interpretation_of_dreams), R.id.fragment_layout)
                }

                findViewById<ConstraintLayout>(R.id.channel_programs).setOnClickListener {
                    moveToFragment(ChannelProgramFragment.newInstance(false), R.id.fragment_layout)
                }

                findViewById<ConstraintLayout>(R.id.prayer_times_container).setOnClickListener {
                    moveToFragment(WebContentFragment.newInstance(ServerUrls.prayTimeContent, R.string.prayer_times), R.id.fragment_layout)
                }


                // The menu opens only when the host is a MainActivity whose slidingRootNav is
                // non-null; otherwise the tap does nothing.
                findViewById<ImageView>(R.id.menu_image_view).setOnClickListener {
                    activity?.let {
                        (it as? MainActivity)?.let {mainActivity ->
                            mainActivity.slidingRootNav?.openMenu()
                        }
                    }
                }

                findViewById<ImageView>(R.id.play_image_view).setOnClickListener {
                    moveToFragment(WebContentFragment.newInstance(ServerUrls.HomeBannerLink, null), R.id.fragment_layout)
                }
                //endregion


                // The avatar is shown only for a signed-in user
                findViewById<CircleImageView>(R.id.user_image_view).visibility = View.GONE
                // context!! throws if the fragment is detached. For a stored user, the avatar is
                // shown, opens account settings on tap, and loads that user's image.
                if (DataManager.instance.user(context!!) != null) {
                    findViewById<CircleImageView>(R.id.user_image_view).visibility = View.VISIBLE
                    findViewById<CircleImageView>(R.id.user_image_view).setOnClickListener {
                        moveToFragment(AccountSettingsFragment.newInstance(), R.id.fragment_layout)
                    }
                    // Glide ties the load to this fragment's lifecycle. If the second user lookup
                    // returns null, the ?. passes null to load, and the avatar request options
                    // apply.
                    Glide.with(this@HomeFragment).setDefaultRequestOptions(AppUtil.requestOptionsAvatar()).load(DataManager.instance.user(context!!)?.imagePath()).into(findViewById(R.id.user_image_view))
                }
            }
        }
    }


    /**
     * Only the change to hidden sets the logout handler; becoming visible leaves it as it is. The
     * cast throws if the host is not a MainActivity, while a null menu or layout skips the call.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden){
            (activity as MainActivity).slidingRootNav?.layout?.findViewById<LinearLayout>(R.id.logout_menu)?.setOnClickListener {
                logout()
            }
        }
    }

    /**
     * Reading this before onCreateView throws, because homeViewModel is lateinit.
     */
    override fun rootView(): ViewGroup? {
        return homeViewModel.rootView
    }


}
