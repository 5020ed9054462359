package com.dranoza.software.ncrunch.model

import com.jetbrains.rd.ide.model.Solution

/** Entry point into the RD Models */
val Solution.nCrunchForRiderModel get() = this.getOrCreateExtension("nCrunchForRiderModel", ::NCrunchForRiderModel)
