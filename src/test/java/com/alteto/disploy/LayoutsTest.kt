/*
 * Inflates each layout through its generated view binding in a Robolectric activity's context,
 * then pins one resource id to a fixed value.
 */
package com.alteto.disploy

import android.view.LayoutInflater
import com.alteto.disploy.databinding.ActivityMainBinding
import com.alteto.disploy.databinding.ActivityPreviewBinding
import com.alteto.disploy.databinding.ViewSectionBinding
import com.alteto.disploy.databinding.ViewSectionPlayerBinding
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LayoutsTest {
    /** Each binding throws when a view it binds is missing; the id is fixed by public.xml. */
    @Test
    fun everyLayoutInflatesThroughItsBinding() {
        // A plain Activity set up by Robolectric supplies a themed context for inflation; none of
        // the app's activities runs.
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val inflater = LayoutInflater.from(activity)
        ActivityMainBinding.inflate(inflater)
        ActivityPreviewBinding.inflate(inflater)
        ViewSectionBinding.inflate(inflater)
        ViewSectionPlayerBinding.inflate(inflater)
        // Fails as soon as resource generation gives ivBackground any other id.
        assertEquals(2131427591, R.id.ivBackground)
    }
}
