/*
 * Runs a step-by-step emergency help flow inside one fragment that calls 911, counts down CPR
 * time, plays a metronome and an alarm, and reads instructions aloud. Each setup method empties
 * the shared frame, inflates the next step's layout into it, colors it from the NarcanFeed in data
 * and points its buttons at the following steps. setupStartCPR starts a two-minute countdown, and
 * its remaining time carries into whichever CPR instruction screen is chosen. When any countdown
 * runs out, the alarm loops and the re-evaluate screen appears. onViewInflated must run first
 * because it creates the players, the speech engine and data, and the lifecycle overrides silence
 * or release them.
 */
package com.norvario.core.features.narcan

import android.graphics.Color
import android.graphics.PorterDuff
import android.media.MediaPlayer
import android.os.Bundle
import android.os.CountDownTimer
import android.speech.tts.TextToSpeech
import android.text.TextUtils
import android.util.Log
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout

import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.dialog.OCVDialog
import com.norvario.core.features.form.FormFragment
import com.norvario.core.features.page.PageFragment
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.NarcanFeed
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.SerialPair

import java.util.Locale

class NarcanHelpFragment : OCVFragment() {
    
    /**
     * Built in onViewInflated, and its language can only be set inside the init callback. A speak
     * call made before init completes returns ERROR, which the screens only log.
     */
    lateinit var textToSpeech: TextToSpeech
    /**
     * Taken from the "data" argument. Every screen reads backgroundHex and textHex through !!, so
     * it must be set before any setup method runs.
     */
    var data : NarcanFeed? = null
    
    /**
     * Looped on start and paused rather than stopped, so a later start resumes it directly. It is
     * released and set to null in onDestroy.
     */
    private var mPlayerMetronome: MediaPlayer? = null
    /**
     * Started looping when a countdown expires. It is paused by stopAlarm from the re-evaluate and
     * CPR exit buttons and from the lifecycle callbacks.
     */
    private var mPlayerAlert: MediaPlayer? = null
    
    /**
     * Holds the latest countdown, and each CPR screen overwrites it. The exit dialog and onDestroy
     * cancel only this reference, while each screen's own buttons cancel their local timer.
     */
    var currentCountDownTimer: CountDownTimer? = null
    
    /**
     * Host whose children are swapped on every step. It is resolved lazily on first use, which
     * comes after the fragment layout is inflated.
     */
    val frameLayout by lazy {
        findViewById<FrameLayout>(R.id.narcan_help_frame)
    }
    
    /**
     * Toolbar container, painted with the manifest's primary color in onViewInflated.
     */
    val constraintLayout by lazy {
        findViewById<ConstraintLayout>(R.id.narcan_help_toolbar)
    }

    override fun setLayoutID() {
        layoutID = R.layout.narcan_help_frag
    }

    /**
     * The order matters: data, both players and the speech engine are set up before
     * setupPersonResponsive builds the first screen, because later screens use all of them.
     * startLoading and stopLoading bracket the whole setup.
     */
    override fun onViewInflated() {
        mAct.startLoading()
        
        // If "data" is absent, the safe cast yields null, and the first screen's data!! fails.
        data = arguments!!["data"] as NarcanFeed?
        
        mPlayerMetronome = MediaPlayer.create(context, R.raw.cpr_metronome)
        mPlayerAlert = MediaPlayer.create(context, R.raw.narcan_alarm)
        
        (activity as ManifestActivity).silenceBack = true

        // The callback runs once the engine has bound. A missing or unsupported English voice is
        // only logged, and the engine is still used later, with each speak result checked per
        // call. A failed init shows a toast.
        textToSpeech = TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) {
                val result = textToSpeech.setLanguage(Locale.ENGLISH)
                if (result == TextToSpeech.LANG_MISSING_DATA
                        || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.e("TTS","The language is not supported!")
                } else {
                    Log.i("TTS","Language supported")
                }
                Log.i("TTS","Initialization success")
            } else {
                Toast.makeText(context, "Test to speech initialization failed!", Toast.LENGTH_SHORT).show()
            }
        }
        
        val homeIcon = findViewById<ImageView>(R.id.narcan_home_icon)
        val infoIcon = findViewById<ImageView>(R.id.narcan_info_icon)
        
        // Both icons are tinted with the activity's nav bar text color so they match the toolbar.
        val navBarTextColor = mAct.navBarTextColor
        homeIcon.setColorFilter(navBarTextColor, PorterDuff.Mode.SRC_ATOP)
        infoIcon.setColorFilter(navBarTextColor, PorterDuff.Mode.SRC_ATOP)
        
        // Home goes through this fragment's onBackPressed, so leaving from the icon asks for the
        // same confirmation as the back handler.
        homeIcon.setOnClickListener {
            onBackPressed()
        }
        
        // Pushes the disclaimer page as a new fragment. Nothing in this listener touches the
        // current step, its timer or its audio.
        infoIcon.setOnClickListener {
            FragmentCoordinator.getInstance().newFragment(PageFragment.newInstance(
                    OCVArgs(
                            Pair("title", "Disclaimer"),
                            Pair("feed", "https://content.example/apps/APP_ID/public/page_narcanDisclaimer.json")
                    ),
                    mAct
            ))
        }
        
        val feed = (mAct as ManifestActivity).manifest
        
        // primaryHex must be a string Color.parseColor accepts, such as "#RRGGBB", and the
        // manifest must be non-null, or this throws.
        constraintLayout.setBackgroundColor(Color.parseColor(feed!!.primaryHex))
        
        setupPersonResponsive()
        mAct.stopLoading()
    }

    override fun onClick(view: View?) {}

    /**
     * The dialog answers later through the delegate, so this returns true at once whatever the
     * answer. A true answer cancels only currentCountDownTimer, and the error callback does
     * nothing.
     */
    override fun onBackPressed(): Boolean {
        OCVDialog.createConfirmExitDialog(mAct, object: ReturnDelegate<Boolean> {
            override fun receive(value: Boolean) {
                if (value) {  
                    currentCountDownTimer?.cancel()
                }
            }
            override fun error(error: String?) {
                
            }
        })
        
        return true
    }

    /**
     * This is the first step, and it sets the pattern every setup method repeats: clear the frame,
     * inflate with attachToRoot true, then look up views. The step layouts reuse the same ids,
     * such as narcan_help_title and narcan_button1, so lookups must follow the inflate to reach
     * the new step's views. The top card leads to setupGetEMS and the bottom card to
     * setupMonitor911(true).
     */
    private fun setupPersonResponsive() {
        frameLayout.removeAllViews()

        val inflater = LayoutInflater.from(mAct)
        inflater.inflate(R.layout.narcan_person_responsive, frameLayout, true)
        
        val helpLinear = findViewById<LinearLayout>(R.id.narcan_help_linear)
        val buttonTopText = findViewById<AppCompatTextView>(R.id.narcan_button_top_text)
        val buttonBottomText = findViewById<AppCompatTextView>(R.id.narcan_button_bottom_text)
        val buttonTop = findViewById<CardView>(R.id.narcan_button_top)
        val buttonBottom = findViewById<CardView>(R.id.narcan_button_bottom)
        val helpTitle = findViewById<AppCompatTextView>(R.id.narcan_help_title)
        
        // backgroundHex and textHex drive each screen's colors and must parse as colors. The card
        // labels always use the fixed narcan_red resource.
        helpLinear.setBackgroundColor(Color.parseColor(data!!.backgroundHex))
        buttonTopText.setBackgroundResource(R.color.narcan_red)
        buttonBottomText.setBackgroundResource(R.color.narcan_red)
        helpTitle.setTextColor(Color.parseColor(data!!.textHex))
        
        buttonTop.setOnClickListener {
            setupGetEMS()
        }
        
        buttonBottom.setOnClickListener {
            setupMonitor911(true)
        }
    }
    
    /**
     * show911 is true only when this step is reached from the first screen. From
     * setupPersonBreathing and setupReevaluate it is false, so button1 is hidden with GONE and
     * gets no listener. The other two buttons are wired the same in both cases.
     */
    private fun setupMonitor911(show911: Boolean) {
        frameLayout.removeAllViews()

        val inflater = LayoutInflater.from(mAct)
        inflater.inflate(R.layout.narcan_monitor_911, frameLayout, true)
        
        val helpConstraint = findViewById<ConstraintLayout>(R.id.narcan_help_constraint)
        val button1 = findViewById<Button>(R.id.narcan_button1)
        val button2 = findViewById<Button>(R.id.narcan_button2)
        val button3 = findViewById<Button>(R.id.narcan_button3)
        val helpTitle = findViewById<AppCompatTextView>(R.id.narcan_help_title)
        
        helpConstraint.setBackgroundColor(Color.parseColor(data!!.backgroundHex))
        helpTitle.setTextColor(Color.parseColor(data!!.textHex))
        
        if (show911) {
            button1.setOnClickListener {
                TransactionCoordinator.getInstance().call("911")
            }
        } else {
            button1.visibility = View.GONE
        }
        
        button2.setOnClickListener {
            setupAdministerNaloxone()
        }
        
        button3.setOnClickListener {
            setupReportLocation()
        }
    }
    
    /**
     * The top card and the second bottom button both lead to setupPersonBreathing. The first
     * bottom button places the 911 call instead, and button1 goes to report location.
     */
    private fun setupGetEMS() {
        frameLayout.removeAllViews()

        val inflater = LayoutInflater.from(mAct)
        inflater.inflate(R.layout.narcan_get_ems, frameLayout, true)
        
        val helpLinear = findViewById<LinearLayout>(R.id.narcan_help_linear)
        val cardTopButton = findViewById<Button>(R.id.narcan_card_top_button)
        val cardBottomButton1 = findViewById<Button>(R.id.narcan_card_bottom_button1)
        val cardBottomButton2 = findViewById<Button>(R.id.narcan_card_bottom_button2)
        val button1 = findViewById<Button>(R.id.narcan_button1)
        val helpTitle = findViewById<AppCompatTextView>(R.id.narcan_help_title)
        
        helpLinear.setBackgroundColor(Color.parseColor(data!!.backgroundHex))
        helpTitle.setTextColor(Color.parseColor(data!!.textHex))
        
        cardTopButton.setOnClickListener {
            setupPersonBreathing()
        }
        
        cardBottomButton1.setOnClickListener {
            TransactionCoordinator.getInstance().call("911")
        }
        
        cardBottomButton2.setOnClickListener {
            setupPersonBreathing()
        }
        
        button1.setOnClickListener {
            setupReportLocation()
        }
    }
    
    /**
     * The top card goes to the naloxone choice. The bottom card goes to monitoring without the 911
     * button, and button1 goes to report location.
     */
    private fun setupPersonBreathing() {
        frameLayout.removeAllViews()

        val inflater = LayoutInflater.from(mAct)
        inflater.inflate(R.layout.narcan_person_breathing, frameLayout, true)
        
        val helpLinear = findViewById<LinearLayout>(R.id.narcan_help_linear)
        val buttonTopText = findViewById<AppCompatTextView>(R.id.narcan_button_top_text)
        val buttonBottomText = findViewById<AppCompatTextView>(R.id.narcan_button_bottom_text)
        val buttonTop = findViewById<CardView>(R.id.narcan_button_top)
        val buttonBottom = findViewById<CardView>(R.id.narcan_button_bottom)
        val button1 = findViewById<Button>(R.id.narcan_button1)
        val helpTitle = findViewById<AppCompatTextView>(R.id.narcan_help_title)

        helpLinear.setBackgroundColor(Color.parseColor(data!!.backgroundHex))
        buttonTopText.setBackgroundResource(R.color.narcan_red)
        buttonBottomText.setBackgroundResource(R.color.narcan_red)
        helpTitle.setTextColor(Color.parseColor(data!!.textHex))
        
        buttonTop.setOnClickListener {
            setupAdministerNaloxone()
        }

        buttonBottom.setOnClickListener {
            setupMonitor911(false)
        }

        button1.setOnClickListener {
            setupReportLocation()
        }
    }

    /**
     * Three-way choice: top leads to nasal spray, middle to the auto-injector, and bottom to
     * setupStartCPR(false). Only the two administer screens later pass true into setupStartCPR.
     */
    private fun setupAdministerNaloxone() {
        frameLayout.removeAllViews()

        val inflater = LayoutInflater.from(mAct)
        inflater.inflate(R.layout.narcan_administer_naloxone, frameLayout, true)

        val helpLinear = findViewById<LinearLayout>(R.id.narcan_help_linear)
        val buttonTopText = findViewById<AppCompatTextView>(R.id.narcan_button_top_text)
        val buttonMiddleText = findViewById<AppCompatTextView>(R.id.narcan_button_middle_text)
        val buttonBottomText = findViewById<AppCompatTextView>(R.id.narcan_button_bottom_text)
        val buttonTop = findViewById<CardView>(R.id.narcan_button_top)
        val buttonMiddle = findViewById<CardView>(R.id.narcan_button_middle)
        val buttonBottom = findViewById<CardView>(R.id.narcan_button_bottom)
        val button1 = findViewById<Button>(R.id.narcan_button1)
        val helpTitle = findViewById<AppCompatTextView>(R.id.narcan_help_title)

        helpLinear.setBackgroundColor(Color.parseColor(data!!.backgroundHex))
        buttonTopText.setBackgroundResource(R.color.narcan_red)
        buttonMiddleText.setBackgroundResource(R.color.narcan_red)
        buttonBottomText.setBackgroundResource(R.color.narcan_red)
        helpTitle.setTextColor(Color.parseColor(data!!.textHex))

        buttonTop.setOnClickListener {
            setupAdministerNasalSpray()
        }

        buttonMiddle.setOnClickListener {
            setupAdministerAutoInjector()
        }

        buttonBottom.setOnClickListener {
            setupStartCPR(false)
        }

        button1.setOnClickListener {
            setupReportLocation()
        }
    }

    /**
     * playing is a local captured by the card's listener, so it starts false on each visit to this
     * step. It changes only when the card is tapped, not when the engine finishes reading on its
     * own.
     */
    private fun setupAdministerNasalSpray() {
        var playing = false
        frameLayout.removeAllViews()

        val inflater = LayoutInflater.from(mAct)
        inflater.inflate(R.layout.narcan_administer_nasal_spray, frameLayout, true)
        
        val helpConstraint = findViewById<ConstraintLayout>(R.id.narcan_help_constraint)
        val button1 = findViewById<Button>(R.id.narcan_button1)
        val button2 = findViewById<Button>(R.id.narcan_button2)
        val playButton = findViewById<ImageView>(R.id.narcan_play_button)
        val audioCard = findViewById<CardView>(R.id.narcan_audio_card)
        val helpText1 = findViewById<TextView>(R.id.narcan_help_text1)
        val helpText2 = findViewById<TextView>(R.id.narcan_help_text2)
        val helpText3 = findViewById<TextView>(R.id.narcan_help_text3)
        val helpText4 = findViewById<TextView>(R.id.narcan_help_text4)

        helpConstraint.setBackgroundColor(Color.parseColor(data!!.backgroundHex))
        helpText1.setTextColor(Color.parseColor(data!!.textHex))
        helpText2.setTextColor(Color.parseColor(data!!.textHex))
        helpText3.setTextColor(Color.parseColor(data!!.textHex))
        helpText4.setTextColor(Color.parseColor(data!!.textHex))
        
        playButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)

        audioCard.setOnClickListener {
            if (!playing) {
                playButton.setImageResource(R.drawable.ic_baseline_stop_24px)

                // The four paragraphs are joined with blank lines into one CharSequence, for
                // example "A\n\nB\n\nC\n\nD". QUEUE_FLUSH drops anything still queued, so this
                // text replaces earlier speech instead of following it.
                val text = TextUtils.concat(helpText1.text, "\n\n", helpText2.text, "\n\n", helpText3.text,
                        "\n\n", helpText4.text)

                val speechStatus = textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "Read Screen")
                if (speechStatus == TextToSpeech.ERROR) {
                    Log.e("TTS", "Error converting text to speech!")
                }

                playing = true
            } else {
                playButton.setImageResource(R.drawable.ic_baseline_play_arrow_24px)

                textToSpeech.stop()

                playing = false
            }
        }

        // Speech is stopped before switching, because the engine outlives the inflated views and
        // would otherwise keep reading this step's text over the next one.
        button1.setOnClickListener {
            textToSpeech.stop()

            setupStartCPR(true)
        }

        button2.setOnClickListener {
            textToSpeech.stop()
            
            setupReportLocation()
        }
    }

    /**
     * Mirrors setupAdministerNasalSpray with a different layout. It has the same read-aloud
     * toggle, the same jump to setupStartCPR(true) and the same report-location exit.
     */
    private fun setupAdministerAutoInjector() {
        var playing = false
        frameLayout.removeAllViews()

        val inflater = LayoutInflater.from(mAct)
        inflater.inflate(R.layout.narcan_administer_injector, frameLayout, true)
        
        val helpConstraint = findViewById<ConstraintLayout>(R.id.narcan_help_constraint)
        val button1 = findViewById<Button>(R.id.narcan_button1)
        val button2 = findViewById<Button>(R.id.narcan_button2)
        val playButton = findViewById<ImageView>(R.id.narcan_play_button)
        val audioCard = findViewById<CardView>(R.id.narcan_audio_card)
        val helpText1 = findViewById<TextView>(R.id.narcan_help_text1)
        val helpText2 = findViewById<TextView>(R.id.narcan_help_text2)
        val helpText3 = findViewById<TextView>(R.id.narcan_help_text3)
        val helpText4 = findViewById<TextView>(R.id.narcan_help_text4)

        // Background color
        helpConstraint.setBackgroundColor(Color.parseColor(data!!.backgroundHex))
        
        // Text color
        helpText1.setTextColor(Color.parseColor(data!!.textHex))
        helpText2.setTextColor(Color.parseColor(data!!.textHex))
        helpText3.setTextColor(Color.parseColor(data!!.textHex))
        helpText4.setTextColor(Color.parseColor(data!!.textHex))

        playButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        
        audioCard.setOnClickListener {
            if (!playing) {
                playButton.setImageResource(R.drawable.ic_baseline_stop_24px)

                val text = TextUtils.concat(helpText1.text, "\n\n", helpText2.text, "\n\n", helpText3.text,
                        "\n\n", helpText4.text)

                val speechStatus = textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "Read Screen")
                if (speechStatus == TextToSpeech.ERROR) {
                    Log.e("TTS", "Error converting text to speech!")
                }

                playing = true
            } else {
                playButton.setImageResource(R.drawable.ic_baseline_play_arrow_24px)

                textToSpeech.stop()

                playing = false
            }
        }

        button1.setOnClickListener {
            textToSpeech.stop()

            setupStartCPR(true)
        }

        button2.setOnClickListener {
            textToSpeech.stop()
            
            setupReportLocation()
        }
    }

    /**
     * When administeredNaloxone is false, the title is replaced in code with the CPR question.
     * When it is true, the layout's own title stays. The countdown is started before the colors
     * and listeners are set.
     */
    private fun setupStartCPR(administeredNaloxone: Boolean) {
        frameLayout.removeAllViews()

        val inflater = LayoutInflater.from(mAct)
        inflater.inflate(R.layout.narcan_start_cpr, frameLayout, true)
        
        val helpConstraint = findViewById<ConstraintLayout>(R.id.narcan_help_constraint)
        val helpTitle = findViewById<AppCompatTextView>(R.id.narcan_help_title)
        val buttonTopText = findViewById<AppCompatTextView>(R.id.narcan_button_top_text)
        val buttonBottomText = findViewById<AppCompatTextView>(R.id.narcan_button_bottom_text)
        val buttonTop = findViewById<CardView>(R.id.narcan_button_top)
        val buttonBottom = findViewById<CardView>(R.id.narcan_button_bottom)
        val timerBar = findViewById<CircleProgressBar>(R.id.narcan_timer)
        val timerText = findViewById<AppCompatTextView>(R.id.narcan_timer_text)
        val button1 = findViewById<Button>(R.id.narcan_button1)

        // These 2:00 values are what a CPR screen receives if a card is tapped before the first
        // tick updates them.
        var minutesRemaining = 2
        var secondsRemaining = 0
        
        // Counts down the remaining time, which is handed on to the chosen CPR screen
        val countDownTimer = object : CountDownTimer(120000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Worked example: 95000 ms gives 95000 / 60000 = 1 minute and 95000 / 1000 % 60 =
                // 35 seconds, shown as "1:35" by the %02d format.
                minutesRemaining = (millisUntilFinished / 60000).toInt()
                secondsRemaining = (millisUntilFinished / 1000 % 60).toInt()
                // 120000 / 1200 gives 100 at the start, and 60000 gives 50, so the bar runs from
                // 100 down to 0 over the two minutes.
                timerBar.progress = millisUntilFinished / 1200f
                timerText.text = String.format(Locale.US, "%d:%02d", minutesRemaining, secondsRemaining)
            }

            // Runs only if no button cancelled the timer first. The looping alarm starts, and the
            // re-evaluate screen replaces this one.
            override fun onFinish() {
                startAlarm()
                setupReevaluate()
            }
        }.start()

        // Stored so the exit dialog and onDestroy can cancel it.
        currentCountDownTimer = countDownTimer

        if (!administeredNaloxone) {
            helpTitle.text = "It is time to start CPR.\n\nDo you know CPR?"
        }

        helpConstraint.setBackgroundColor(Color.parseColor(data!!.backgroundHex))
        buttonTopText.setBackgroundResource(R.color.narcan_red)
        buttonBottomText.setBackgroundResource(R.color.narcan_red)
        helpTitle.setTextColor(Color.parseColor(data!!.textHex))

        // The timer is cancelled before the switch so its onFinish cannot fire over the next
        // screen. The last time it reported carries over; for example, a tap at 1:35 calls
        // setupCPRHands(1, 35).
        buttonTop.setOnClickListener {
            countDownTimer.cancel()
            
            setupCPRHands(minutesRemaining, secondsRemaining)
        }

        buttonBottom.setOnClickListener {
            countDownTimer.cancel()
            
            setupCPRFull(minutesRemaining, secondsRemaining)
        }

        button1.setOnClickListener {
            countDownTimer.cancel()
            
            setupReportLocation()
        }
    }

    /**
     * Continues the countdown from the time passed in. For example, (1 * 60 + 35) * 1000 = 95000
     * ms. If 0:00 is passed, the duration is 0 and the timer finishes at once. Button1 toggles the
     * metronome, and button2 leaves for report location.
     */
    private fun setupCPRHands(minutesRemainingIn: Int, secondsRemainingIn: Int) {
        var playing = false
        frameLayout.removeAllViews()

        val inflater = LayoutInflater.from(mAct)
        inflater.inflate(R.layout.narcan_cpr_hands, frameLayout, true)

        val helpConstraint = findViewById<ConstraintLayout>(R.id.narcan_help_constraint)
        val button1 = findViewById<Button>(R.id.narcan_button1)
        val button2 = findViewById<Button>(R.id.narcan_button2)
        val playButton = findViewById<ImageView>(R.id.narcan_play_button)
        val audioCard = findViewById<CardView>(R.id.narcan_audio_card)
        val timerBar = findViewById<CircleProgressBar>(R.id.narcan_timer)
        val timerText = findViewById<AppCompatTextView>(R.id.narcan_timer_text)
        val helpTitle = findViewById<AppCompatTextView>(R.id.narcan_help_title)
        val helpText1 = findViewById<AppCompatTextView>(R.id.narcan_help_text1)
        val helpText2 = findViewById<AppCompatTextView>(R.id.narcan_help_text2)
        val helpText3 = findViewById<AppCompatTextView>(R.id.narcan_help_text3)
        val helpText4 = findViewById<AppCompatTextView>(R.id.narcan_help_text4)
        val helpText5 = findViewById<AppCompatTextView>(R.id.narcan_help_text5)
        val helpText6 = findViewById<AppCompatTextView>(R.id.narcan_help_text6)

        // These locals only feed this screen's timer text. Nothing hands them on from here.
        var minutesRemaining = 0
        var secondsRemaining = 0
        
        val countDownTimer = object : CountDownTimer(
                ((minutesRemainingIn * 60 + secondsRemainingIn) * 1000).toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
                minutesRemaining = (millisUntilFinished / 60000).toInt()
                secondsRemaining = (millisUntilFinished / 1000 % 60).toInt()
                // The divisor is still 1200, so the bar shows time left out of the full two
                // minutes, not out of the resumed time. A resumed 95000 ms starts the bar at about
                // 79.
                timerBar.progress = millisUntilFinished / 1200f
                timerText.text = String.format(Locale.US, "%d:%02d", minutesRemaining, secondsRemaining)
            }

            // On expiry the metronome and speech are silenced first, then the alarm loops, then
            // re-evaluate is shown.
            override fun onFinish() {
                stopMetronome()
                stopTextToSpeech()
                startAlarm()
                setupReevaluate()
            }
        }.start()

        currentCountDownTimer = countDownTimer

        helpConstraint.setBackgroundColor(Color.parseColor(data!!.backgroundHex))
        helpTitle.setTextColor(Color.parseColor(data!!.textHex))
        helpText1.setTextColor(Color.parseColor(data!!.textHex))
        helpText2.setTextColor(Color.parseColor(data!!.textHex))
        helpText3.setTextColor(Color.parseColor(data!!.textHex))
        helpText4.setTextColor(Color.parseColor(data!!.textHex))
        helpText5.setTextColor(Color.parseColor(data!!.textHex))
        helpText6.setTextColor(Color.parseColor(data!!.textHex))

        playButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)

        audioCard.setOnClickListener {
            if (!playing) {
                playButton.setImageResource(R.drawable.ic_baseline_stop_24px)

                // The title is read first. The last item read is helpText6's contentDescription,
                // not its text.
                val text = TextUtils.concat(helpTitle.text, "\n\n", helpText1.text, "\n\n", helpText2.text, "\n\n", helpText3.text,
                        "\n\n", helpText4.text, "\n\n", helpText5.text, "\n\n", helpText6.contentDescription)

                val speechStatus = textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "Read Screen")
                if (speechStatus == TextToSpeech.ERROR) {
                    Log.e("TTS", "Error converting text to speech!")
                }

                playing = true
            } else {
                playButton.setImageResource(R.drawable.ic_baseline_play_arrow_24px)

                textToSpeech.stop()

                playing = false
            }
        }

        // Toggles the looping metronome. It keeps playing across speech taps until it is tapped
        // again, the timer ends, button2 is pressed or the fragment pauses.
        button1.setOnClickListener {
            playPauseMetronome()
        }

        // Leaving cancels this timer and silences all three audio sources before the next screen
        // is built. stopAlarm does something only if the alarm is playing.
        button2.setOnClickListener {
            countDownTimer.cancel()

            stopMetronome()

            stopAlarm()

            stopTextToSpeech()
            
            setupReportLocation()
        }
    }

    /**
     * Same as setupCPRHands with the other layout. It has seven text views, reads no title, and
     * takes the last item read from helpText7's contentDescription.
     */
    private fun setupCPRFull(minutesRemainingIn: Int, secondsRemainingIn: Int) {
        var playing = false
        frameLayout.removeAllViews()

        val inflater = LayoutInflater.from(mAct)
        inflater.inflate(R.layout.narcan_cpr_full, frameLayout, true)

        val helpConstraint = findViewById<ConstraintLayout>(R.id.narcan_help_constraint)
        val button1 = findViewById<Button>(R.id.narcan_button1)
        val button2 = findViewById<Button>(R.id.narcan_button2)
        val playButton = findViewById<ImageView>(R.id.narcan_play_button)
        val audioCard = findViewById<CardView>(R.id.narcan_audio_card)
        val timerBar = findViewById<CircleProgressBar>(R.id.narcan_timer)
        val timerText = findViewById<AppCompatTextView>(R.id.narcan_timer_text)
        val helpText1 = findViewById<AppCompatTextView>(R.id.narcan_help_text1)
        val helpText2 = findViewById<AppCompatTextView>(R.id.narcan_help_text2)
        val helpText3 = findViewById<AppCompatTextView>(R.id.narcan_help_text3)
        val helpText4 = findViewById<AppCompatTextView>(R.id.narcan_help_text4)
        val helpText5 = findViewById<AppCompatTextView>(R.id.narcan_help_text5)
        val helpText6 = findViewById<AppCompatTextView>(R.id.narcan_help_text6)
        val helpText7 = findViewById<AppCompatTextView>(R.id.narcan_help_text7)

        var minutesRemaining = 0
        var secondsRemaining = 0
        
        val countDownTimer = object : CountDownTimer(
                ((minutesRemainingIn * 60 + secondsRemainingIn) * 1000).toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
                minutesRemaining = (millisUntilFinished / 60000).toInt()
                secondsRemaining = (millisUntilFinished / 1000 % 60).toInt()
                timerBar.progress = millisUntilFinished / 1200f
                timerText.text = String.format(Locale.US, "%d:%02d", minutesRemaining, secondsRemaining)
            }

            override fun onFinish() {
                stopMetronome()
                stopTextToSpeech()
                startAlarm()
                setupReevaluate()
            }
        }.start()

        currentCountDownTimer = countDownTimer

        helpConstraint.setBackgroundColor(Color.parseColor(data!!.backgroundHex))
        helpText1.setTextColor(Color.parseColor(data!!.textHex))
        helpText2.setTextColor(Color.parseColor(data!!.textHex))
        helpText3.setTextColor(Color.parseColor(data!!.textHex))
        helpText4.setTextColor(Color.parseColor(data!!.textHex))
        helpText5.setTextColor(Color.parseColor(data!!.textHex))
        helpText6.setTextColor(Color.parseColor(data!!.textHex))
        helpText7.setTextColor(Color.parseColor(data!!.textHex))

        playButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)

        audioCard.setOnClickListener {
            if (!playing) {
                playButton.setImageResource(R.drawable.ic_baseline_stop_24px)

                val text = TextUtils.concat(helpText1.text, "\n\n", helpText2.text, "\n\n", helpText3.text,
                        "\n\n", helpText4.text, "\n\n", helpText5.text, "\n\n", helpText6.text,
                        "\n\n", helpText7.contentDescription)

                val speechStatus = textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "Read Screen")
                if (speechStatus == TextToSpeech.ERROR) {
                    Log.e("TTS", "Error converting text to speech!")
                }

                playing = true
            } else {
                playButton.setImageResource(R.drawable.ic_baseline_play_arrow_24px)

                textToSpeech.stop()

                playing = false
            }
        }

        button1.setOnClickListener {
            playPauseMetronome()
        }

        button2.setOnClickListener {
            countDownTimer.cancel()

            stopMetronome()

            stopAlarm()

            stopTextToSpeech()

            setupReportLocation()
        }
    }

    /**
     * Reached from any countdown's onFinish, while the alarm loops. Every choice stops the alarm
     * first, then returns to the naloxone choice, to monitoring without the 911 button, or to
     * report location.
     */
    internal fun setupReevaluate() {
        frameLayout.removeAllViews()

        val inflater = LayoutInflater.from(mAct)
        inflater.inflate(R.layout.narcan_reevaluate, frameLayout, true)
        
        val helpLinear = findViewById<LinearLayout>(R.id.narcan_help_linear)
        val buttonTopText = findViewById<AppCompatTextView>(R.id.narcan_button_top_text)
        val buttonBottomText = findViewById<AppCompatTextView>(R.id.narcan_button_bottom_text)
        val buttonTop = findViewById<CardView>(R.id.narcan_button_top)
        val buttonBottom = findViewById<CardView>(R.id.narcan_button_bottom)
        val button1 = findViewById<Button>(R.id.narcan_button1)
        val helpTitle = findViewById<AppCompatTextView>(R.id.narcan_help_title)

        helpLinear.setBackgroundColor(Color.parseColor(data!!.backgroundHex))
        buttonTopText.setBackgroundResource(R.color.narcan_red)
        buttonBottomText.setBackgroundResource(R.color.narcan_red)
        helpTitle.setTextColor(Color.parseColor(data!!.textHex))
        
        buttonTop.setOnClickListener {
            stopAlarm()
            setupAdministerNaloxone()
        }

        buttonBottom.setOnClickListener {
            stopAlarm()
            setupMonitor911(false)
        }

        button1.setOnClickListener {
            stopAlarm()
            setupReportLocation()
        }
    }

    /**
     * Final step. button1 opens the form, and button2 clears silenceBack just before handing back
     * to the activity's own back handling.
     */
    private fun setupReportLocation() {
        frameLayout.removeAllViews()

        val inflater = LayoutInflater.from(mAct)
        inflater.inflate(R.layout.narcan_report_location, frameLayout, true)
        
        val helpConstraint = findViewById<ConstraintLayout>(R.id.narcan_help_constraint)
        val button1 = findViewById<Button>(R.id.narcan_button1)
        val button2 = findViewById<Button>(R.id.narcan_button2)
        val helpTitle = findViewById<AppCompatTextView>(R.id.narcan_help_title)

        helpConstraint.setBackgroundColor(Color.parseColor(data!!.backgroundHex))
        helpTitle.setTextColor(Color.parseColor(data!!.textHex))
        
        button1.setOnClickListener {
            reportLocationForm()
        }

        button2.setOnClickListener {
            (mAct as ManifestActivity).silenceBack = false
            mAct.onBackPressed()
        }
    }
    
    /**
     * Re-reads the argument with a non-null cast and looks up the form feature by its formID in
     * the manifest's features map, so the manifest and that feature must exist. silenceBack is set
     * true again before the form is pushed.
     */
    private fun reportLocationForm() {
        val manifest = (mAct as ManifestActivity).manifest

        val feed = arguments!!["data"] as NarcanFeed

        val feature = manifest!!.features[feed.formID]

        (mAct as ManifestActivity).silenceBack = true

        // The form receives this fragment's title and feed arguments, its data, the feature's
        // analyticsName and url, and toolbar true.
        val fragment = FormFragment.newInstance(
                OCVArgs(
                        SerialPair("title", arguments!!["title"]),
                        SerialPair("data", data),
                        SerialPair("analyticsID", feature!!.analyticsName),
                        SerialPair("form", feature.url),
                        SerialPair("feed", arguments!!["feed"]),
                        SerialPair("toolbar", true)
                ),
                mAct
        )

        // Registered for this form instance before it is pushed, so popping the form runs
        // returnToNarcanFragment.
        FragmentCoordinator.getInstance().addOnFragmentPoppedListener({
            // Callback to continue fragment
            returnToNarcanFragment()
        }, fragment)

        FragmentCoordinator.getInstance().newFragment(fragment)
    }
    
    /**
     * Clears silenceBack before the activity's back call, in the same order as the report-location
     * exit button.
     */
    private fun returnToNarcanFragment() {
        (mAct as ManifestActivity).silenceBack = false
        mAct.onBackPressed()
    }

    /**
     * Pause keeps the playback position, so the next tap's start resumes. isLooping is set after
     * start so the click repeats until paused.
     */
    private fun playPauseMetronome() {
        if (mPlayerMetronome!!.isPlaying) {
            mPlayerMetronome!!.pause()
        } else {
            mPlayerMetronome!!.start()
            
            mPlayerMetronome!!.isLooping = true
        }
    }

    /**
     * This uses pause instead of stop because a stopped MediaPlayer needs prepare before start
     * works again, and the metronome and alarm are restarted with start alone. The isPlaying guard
     * keeps pause from being called on a player that never started.
     */
    internal fun stopMetronome() {
        if (mPlayerMetronome!!.isPlaying) {
            mPlayerMetronome!!.pause()
        }
    }

    /**
     * The alarm loops until stopAlarm runs. Calling start again while it plays keeps it playing.
     */
    internal fun startAlarm() {
        mPlayerAlert!!.start()

        mPlayerAlert!!.isLooping = true
    }

    /**
     * Same isPlaying guard and pause as stopMetronome, so the alarm can be started again later.
     */
    private fun stopAlarm() {
        if (mPlayerAlert!!.isPlaying) {
            mPlayerAlert!!.pause()
        }
    }

    internal fun stopTextToSpeech() {
        // Stops the engine only while it is speaking. The engine stays available for later speak
        // calls and is shut down when the screen is destroyed (its view is kept and built once).
        if (textToSpeech.isSpeaking) {
            textToSpeech.stop()
        }
    }

    /**
     * Each helper checks isPlaying or isSpeaking, so calling them here and again in onStop is
     * harmless. The countdown is not cancelled here.
     */
    override fun onPause() {
        stopTextToSpeech()
        stopMetronome()
        stopAlarm()
        super.onPause()
    }

    /**
     * Repeats the onPause stops. Each helper is guarded, so running them twice is harmless.
     */
    override fun onStop() {
        stopTextToSpeech()
        stopMetronome()
        stopAlarm()
        super.onStop()
    }

    /**
     * The countdown is cancelled before the players are released, so its onFinish cannot call
     * startAlarm on a released player. shutdown is guarded by isInitialized because the lateinit
     * engine is assigned only in onViewInflated.
     */
    override fun onDestroy() {
        currentCountDownTimer?.cancel()
        mPlayerMetronome?.release()
        mPlayerMetronome = null
        mPlayerAlert?.release()
        mPlayerAlert = null
        if (::textToSpeech.isInitialized) {
            textToSpeech.shutdown()
        }
        super.onDestroy()
    }
    
    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val frag: BaseFragment = NarcanHelpFragment()
            
            frag.setCoordinatorAct(activity)
            
            val bundle = Bundle()
            
            bundle.putSerializable("args", args)
            
            frag.setArguments(bundle)
            
            return frag
        }
    }
}
