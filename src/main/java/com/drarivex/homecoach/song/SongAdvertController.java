/*
 * Game controller for the "song_advert" state. It fills two text views from the shared game config
 * and keeps no state to save or restore.
 */
package com.drarivex.homecoach.song;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.drarivex.game.engine.GameConfig;
import com.drarivex.game.engine.types.EventJson;
import com.drarivex.game.engine.types.GameConfigJson;
import com.drarivex.game.playalong.GameController;
import com.drarivex.game.playalong.listeners.CommonGameListener;
import com.drarivex.homecoach.R;

public class SongAdvertController extends GameController {

  /**
   * Nothing shown here changes this field, so the panel type stays NONE.
   */
  private StatusPanelType mStatusStyle = StatusPanelType.NONE;

  public SongAdvertController(CommonGameListener listener) {
    super(listener);
  }

  @Override
  public boolean canHandleState(String state) {
    // Accepts only an exact match of "song_advert". A null or empty state returns false.
    return (state != null) && !state.isEmpty() && state.contentEquals("song_advert");
  }

  @Override
  public StatusPanelType statusPanelType() {
    return this.mStatusStyle;
  }

  @Override
  public void restoreState(Bundle savedInstanceState) {

  }

  @Override
  public void restoreFromSavedPrefs() {

  }

  @Override
  protected int getLayoutResID(){
    return R.layout.homecoach_song_advert;
  }

  @Override
  public void attachView(View v) {
    // Both texts come from the GameConfig singleton, so its config must already be loaded when the
    // view is attached.
    TextView songAdvertTexView = (TextView)v.findViewById(R.id.song_advert_text);
    GameConfigJson gameCfg = GameConfig.getInstance().getGameConfigJson();
    songAdvertTexView.setText(gameCfg.voiceWinningSongSoon);
    TextView songCheckTextView = (TextView)v.findViewById(R.id.song_advert_bottom_text);
    songCheckTextView.setText(gameCfg.voiceWinningSongCheck);

  }

  @Override
  public String getBundleKey() {
    // An empty key and a null bundle mean that nothing is stored across instances.
    return "";
  }

  @Override
  public Bundle getBundle(Bundle previousBundle) {
    return null;
  }

  @Override
  public void safeServerUpdate(EventJson eventJson) {
    super.safeServerUpdate(eventJson);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }
}
