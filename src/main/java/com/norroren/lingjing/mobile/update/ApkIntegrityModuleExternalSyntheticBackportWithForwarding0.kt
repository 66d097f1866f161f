/*
 * Declares an empty internal class with no members in the update package.
 */
package com.norroren.lingjing.mobile.update

internal class ApkIntegrityModuleExternalSyntheticBackportWithForwarding0
