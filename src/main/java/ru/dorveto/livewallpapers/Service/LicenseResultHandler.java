/*
 * Receives the outcome of each license check and writes it back into the owning LicenseManager.
 * All three callbacks behave the same way. Each stamps both the reply and request times, then acts
 * on the reason code: 256 marks the app licensed, and 561 marks it unlicensed and closes the
 * owner's license gate. Any other code changes only the timestamps.
 */
package ru.dorveto.livewallpapers.Service;

import android.os.Bundle;

import com.google.android.vending.licensing.LicenseCheckerCallback;

import ru.dorveto.livewallpapers.Settings.SettingsHelper;
import ru.dorveto.livewallpapers.WallpaperConfig;

/**
 * Receive callback after license check.
 */

final class LicenseResultHandler implements LicenseCheckerCallback {
    private LicenseManager owner;

    LicenseResultHandler(LicenseManager owner) {
        this.owner = owner;
    }

    @Override
    public final void allow(int i) {
        owner.lastResponseTime = System.currentTimeMillis();
        // Setting the request time here too keeps checkLicenseIfDue from sending another request
        // within ten minutes of this reply.
        owner.lastRequestTime = System.currentTimeMillis();

        if (i == 256) {
            SettingsHelper.setLicensed(owner.context);
        } else
        if (i == 561) {
            // The analytics event is logged only when WallpaperConfig.rsaCheckEnabled is set, but
            // the unlicensed state is stored either way.
            if (WallpaperConfig.rsaCheckEnabled) {
                Bundle bundle = new Bundle();
                owner.analytics.logEvent("wrong_lvl_license", bundle);
            }
            SettingsHelper.setUnlicensed(owner.context);
            owner.licenseGate.setReady(false);
        }
    }

    @Override
    public final void dontAllow(int i) {
        owner.lastResponseTime = System.currentTimeMillis();
        // Handling matches allow exactly, so which callback fires does not change the outcome;
        // only the code does.
        owner.lastRequestTime = System.currentTimeMillis();

        if (i == 256) {
            SettingsHelper.setLicensed(owner.context);
        } else
        if (i == 561) {
            if (WallpaperConfig.rsaCheckEnabled) {
                Bundle bundle = new Bundle();
                owner.analytics.logEvent("wrong_lvl_license", bundle);
            }
            SettingsHelper.setUnlicensed(owner.context);
            owner.licenseGate.setReady(false);
        }
    }

    @Override
    public final void applicationError(int i) {
        owner.lastResponseTime = System.currentTimeMillis();
        owner.lastRequestTime = System.currentTimeMillis();

        if (i == 256) {
            SettingsHelper.setLicensed(owner.context);
        } else
        if (i == 561) {
            if (WallpaperConfig.rsaCheckEnabled) {
                Bundle bundle = new Bundle();
                owner.analytics.logEvent("wrong_lvl_license", bundle);
            }
            SettingsHelper.setUnlicensed(owner.context);
            owner.licenseGate.setReady(false);
        }
    }
}
