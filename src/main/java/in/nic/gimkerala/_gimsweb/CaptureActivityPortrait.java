/*
 * Subclasses the barcode scanner's CaptureActivity and adds no fields or overrides.
 */
package in.nic.gimkerala._gimsweb;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CaptureActivityPortrait extends CaptureActivity {
}
