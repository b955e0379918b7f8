/*
 * Holds a status event's level, code and description together with the map they came from. The map
 * is either received as an untyped object or built from the three strings, so info works for those
 * keys in both cases.
 */
package sdk.miraeye.player;

import java.util.HashMap;
import java.util.Map;

public class NetStatusEvent {

	private String _level;
	private String _code;
	private String _description;
	private Map<?, ?> _info;

	/**
	 * The cast fails with ClassCastException if info is not a Map, and each of the three entries
	 * must be a String or absent. A null info leaves every field null.
	 */
	@SuppressWarnings("unchecked")
	public NetStatusEvent(Object info) {
		_info = (Map<String, Object>) info;
		if (_info != null) {
			_level = (String) _info.get("level");
			_code = (String) _info.get("code");
			_description = (String) _info.get("description");
		}
	}
	
	public NetStatusEvent(String level, String code, String description) {
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("level", level);
		info.put("code", code);
		info.put("description", description);
		_level = level;
		_code = code;
		_description = description;
		_info = info;
	}
	
	public String level() {
		return _level;
	}

	public String code() {
		return _code;
	}

	public String description() {
		return _description;
	}
	
	/**
	 * Returns null when no map is held or the key is missing.
	 */
	public Object info(String key) {
		Object value = null;
		if (_info != null) {
			value = _info.get(key);
		}
		return value;
	}
}
