// Stand-in for the map picker screen (a map renderer can't be had here): it shows the given lat
// and lng in two fields; confirm returns RESULT_OK with a "data" extra holding the JSON location
// ({"lat","lng","type"}), back returns RESULT_CANCELED.
package map;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;

import com.quaverel.aihome.R;

import org.json.JSONException;
import org.json.JSONObject;

public class MapPickerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_picker);
        EditText lat = findViewById(R.id.map_lat);
        EditText lng = findViewById(R.id.map_lng);
        lat.setText(String.valueOf(getIntent().getDoubleExtra("lat", 0.0)));
        lng.setText(String.valueOf(getIntent().getDoubleExtra("lng", 0.0)));
        findViewById(R.id.map_confirm).setOnClickListener(v -> {
            try {
                JSONObject location = new JSONObject()
                        .put("lat", Double.parseDouble(lat.getText().toString()))
                        .put("lng", Double.parseDouble(lng.getText().toString()))
                        .put("type", getIntent().getIntExtra("type", 0));
                setResult(RESULT_OK, getIntent().putExtra("data", location.toString()));
            } catch (NumberFormatException | JSONException e) {
                setResult(RESULT_CANCELED);
            }
            finish();
        });
    }
}
