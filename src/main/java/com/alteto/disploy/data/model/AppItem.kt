package com.alteto.disploy.data.model

import java.io.Serializable

/** An app entry of the preview response; the player reads none of its fields. */
class AppItem : Serializable
