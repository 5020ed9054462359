/*
 * Menu action 1285 under the shared guid, starting enabled and visible.
 */
package com.dranoza.software.ncrunch.menu

import java.util.UUID

class cmdidBreakIntoFirstTestUnderCursor: NCrunchAction(UUID.fromString("5570eab3-9d8e-4577-95b6-604b88ace02e"), 1285, "Break into first covering test", true, true)
