/*
 * Screen that only shows the activity_video_cut layout and adds no logic of its own.
 */
package com.rensafen.simplelife.shot

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.rensafen.simplelife.R

class VideoCutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_cut)
    }

}
