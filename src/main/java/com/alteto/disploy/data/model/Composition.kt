package com.alteto.disploy.data.model

import java.io.Serializable

/** A composition entry of the preview response; the player reads none of its fields. */
class Composition : Serializable
