package com.alteto.disploy.data.model

import java.io.Serializable

/** An event-customer entry of the preview response; the player reads none of its fields. */
class EventCustomer : Serializable
