package it.soluzione1.tplmobile.a_trasporti.f_miei_abbonamenti;

import android.support.v7.app.AppCompatActivity;

/**
 * Placeholder for the tickets area's Activity_MieiAbbonamenti (issue 4), which the transport tab bars name (tabs 3-5).
 * Compiled only while that area is not in this tree (the pom's "pending-tickets" profile, active
 * while f_miei_abbonamenti/Activity_MieiAbbonamenti.java is missing); the real screen replaces it.
 */
public class Activity_MieiAbbonamenti extends AppCompatActivity {
}
