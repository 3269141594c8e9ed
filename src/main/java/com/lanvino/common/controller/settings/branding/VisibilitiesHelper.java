/*
 * Computes and repairs a caller-owned map from GUI keys to visibilities by walking trees of group
 * and leaf keys taken from an IGuiKeyMap's global or account roots. traverseGuiKeysTree visits
 * every node and calls a GuiKeyAction's preProcess before a node's children and postProcess after
 * them, and each public fix method supplies an anonymous action that reads and writes the map in
 * place. Missing entries are filled from branding or the account template, then from the nearest
 * ancestor that has an entry. Account-related keys that do not apply to the account type are
 * forced to Hidden, and groups whose children are all hidden are hidden bottom-up. Two helpers
 * convert the map between name keys and IGuiKey keys.
 */
package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VisibilitiesHelper {

	private static final String LOG_TAG = "VisibilitiesHelper";

	/**
	 * Keys are replaced by getName(), so if two keys share a name the entry met later in HashMap
	 * iteration wins; a null argument throws NullPointerException.
	 */
	public static Map<String, EGuiVisibility> toStringMap(Map<IGuiKey, EGuiVisibility> visibilities) {
		Map<String, EGuiVisibility> result = new HashMap<String, EGuiVisibility>();
		for(Map.Entry<IGuiKey, EGuiVisibility> pair : visibilities.entrySet())
			result.put(pair.getKey().getName(), pair.getValue());
		return result;
	}

	public static Map<IGuiKey, EGuiVisibility> toKeyMap(IGuiKeyMap map, Map<String, EGuiVisibility> visibilities) {
		Map<IGuiKey, EGuiVisibility> result = new HashMap<IGuiKey, EGuiVisibility>();
		// Null or empty input yields a new empty map rather than null.
		if(visibilities == null || visibilities.size() == 0)
			return result;
		for(Map.Entry<String, EGuiVisibility> pair : visibilities.entrySet()) {
			// Names the IGuiKeyMap does not know are dropped with a warning, so the result can
			// hold fewer entries than the input.
			IGuiKey guiKey = map.getGuiKeyByName(pair.getKey());
			if (guiKey != null)
				result.put(guiKey, pair.getValue());
			else
				Log.w(LOG_TAG, "toKeyMap - Gui key not found for name: " + pair.getKey());
		}
		return result;
	}

	/**
	 * The work is done in postProcess, so subgroups are already decided before their parent: if
	 * group A holds only group B and B's keys are all Hidden, B becomes Hidden first, and A then
	 * sees B hidden and becomes Hidden too.
	 */
	public static void hideEmptyGroups(IGuiKeyMap map, IGuiKey[] roots, final Map<IGuiKey, EGuiVisibility> visibilities) {
		for(IGuiKey root : roots) {

			traverseGuiKeysTree(root, new GuiKeyAction(map, visibilities) {

				@Override
				public void postProcess(IGuiKey key) {
					if(! (key instanceof IGuiGroupKey))
						return;
					
					EGuiVisibility vis = _visibilities.get(key);
					if(vis == EGuiVisibility.Hidden)
						return;
					
					IGuiGroupKey group = (IGuiGroupKey) key;
					
					// doHide starts true, so a group with no children, or whose children all lack
					// an entry, is hidden; children without an entry are logged and ignored, not
					// treated as visible.
					boolean doHide = true;
					for(IGuiKey subgroup : group.getSubgroups()) {
						EGuiVisibility subVis = _visibilities.get(subgroup);
						if(subVis == null) {
							Log.w(LOG_TAG, "hideEmptyGroups - Visibility not defined for gui key: " + subgroup.getName());
							continue;
						}
						
						if(subVis != EGuiVisibility.Hidden) {
							doHide = false;
							break;
						}
					}
					
					// Leaf keys are checked only when every subgroup with an entry is hidden.
					if(doHide) {
						for(IGuiKey subkey : group.getKeys()) {
							EGuiVisibility subVis = _visibilities.get(subkey);
							if(subVis == null) {
								Log.w(LOG_TAG, "hideEmptyGroups - Visibility not defined for gui key: " + subkey.getName());
								continue;
							}
							
							if(subVis != EGuiVisibility.Hidden) {
								doHide = false;
								break;
							}
						}
					}
					
					if(doHide)
						_visibilities.put(key, EGuiVisibility.Hidden);
				}
				
			});
		}
	}
	
	/**
	 * The priority is the existing entry, then branding, then the nearest ancestor's entry.
	 * Because preProcess runs on a parent before its children, a value filled in for a parent
	 * during this pass is inherited by descendants that lack one. If nothing is found, the key
	 * stays absent.
	 */
	public static void fixMissingGlobalVisibilities(IGuiKeyMap map, Branding branding, Map<IGuiKey, EGuiVisibility> visibilities) {
		IGuiKey[] roots = map.getGlobalRoots();
		for(IGuiKey root : roots) {
			traverseGuiKeysTree(root, new GuiKeyAction(map, branding, visibilities) {
				@Override
				public void preProcess(IGuiKey key) {
					EGuiVisibility vis = _visibilities.get(key);
					if(vis == null)
						vis = _branding.getGuiVisibility(key);
					if(vis == null)
						vis = findParentVisibility(key, _visibilities);
					
					if(vis != null)
						_visibilities.put(key, vis);						
				}
			});
		}
	}

	public static void fixMissingAccountVisibilities(IGuiKeyMap map, final Account acc, Branding branding, Map<IGuiKey, EGuiVisibility> visibilities) {
		IGuiKey[] roots = map.getAccountRoots();
		AccTemplate template = null;
		// Only the first matching template is used; with none, lookup falls straight through to
		// the ancestor's visibility.
		ArrayList<AccTemplate> templates = branding.getAccountTemplates(acc.getType(), (EAccTemplateType)acc.getEnum(EAccSetting.TemplateType, EAccTemplateType.class));
		if(templates != null && templates.size() > 0)
			template = templates.get(0);
		for(IGuiKey root : roots) {
			traverseGuiKeysTree(root, new GuiKeyAction(map, branding, visibilities, template) {
				@Override
				public void preProcess(IGuiKey key) {
					// The template reaches the anonymous action through _data1 and must be cast
					// back.
					final AccTemplate template = (AccTemplate)_data1;
					EGuiVisibility vis = _visibilities.get(key);
					if(vis == null && template != null)
						vis = template.getVisibilityForEdit(key.getName());
					if(vis == null)
						vis = findParentVisibility(key, _visibilities);
					
					if(vis != null)
						_visibilities.put(key, vis);						
				}
			});
		}
	}

	/**
	 * Climbs the getGroup() chain and returns the first ancestor entry found, or null once the top
	 * is passed; only the map is consulted, not branding or templates.
	 */
	private static EGuiVisibility findParentVisibility(IGuiKey key, Map<IGuiKey, EGuiVisibility> visibilities) {
		EGuiVisibility visibility = null;
		IGuiKey parent = key.getGroup();
		while(parent != null) {
			visibility = visibilities.get(parent);
			if(visibility != null)
				break;
			parent = parent.getGroup();
		}
		return visibility;
	}

	/**
	 * Only keys of type AccountRelatedPrefKey are considered, and a key is set to Hidden when its
	 * EAccSetting tag does not list the account's type; this never makes a key visible again, and
	 * keys with no tag are logged and left unchanged.
	 */
	public static void fixAccountTypeVisibilities(IGuiKeyMap map, Account acc, Branding branding, final Map<IGuiKey, EGuiVisibility> visibilities) {
		IGuiKey[] roots = map.getAccountRoots();
		final EAccountType accType = acc.getType();
		for(IGuiKey root : roots) {
			traverseGuiKeysTree(root, new GuiKeyAction(map, branding, visibilities) {
				@Override
				public void preProcess(IGuiKey key) {
					if(key.getType() == EGuiKeyType.AccountRelatedPrefKey) {
						EAccSetting setting = (EAccSetting)key.getTag();
						if(setting == null) {
							Log.w(LOG_TAG, "fixAccountTypeVisibilities - Account setting not defined for gui key: " + key.getName());
							return;
						}
						
						if(!setting.getAccountTypes().contains(accType))
							_visibilities.put(key, EGuiVisibility.Hidden);
					}			
				}
			});
		}
	}

	/**
	 * Applies the same account-type rule to a template, walking each root twice: once to hide keys
	 * through setVisibilityForAdd and once through setVisibilityForEdit.
	 */
	public static void fixAccountTypeVisibilities(IGuiKeyMap map, final AccTemplate accTemplate) {
		IGuiKey[] roots = map.getAccountRoots();
		final EAccountType accType = accTemplate.getAccountType();
		final Map<IGuiKey, EGuiVisibility> visAdd = accTemplate.getVisibilitiesForAdd();
		final Map<IGuiKey, EGuiVisibility> visEdit = accTemplate.getVisibilitiesForEdit();
		for(IGuiKey root : roots) {
			traverseGuiKeysTree(root, new GuiKeyAction(map, visAdd) {
				@Override
				public void preProcess(IGuiKey key) {
					if(key.getType() == EGuiKeyType.AccountRelatedPrefKey) {
						EAccSetting setting = (EAccSetting)key.getTag();
						if(setting == null) {
							Log.w(LOG_TAG, "fixAccountTypeVisibilities - Account setting not defined for gui key: " + key.getName());
							return;
						}
						// A failure on one key is logged and swallowed, so the rest of the
						// traversal still runs.
						try {
							if(!setting.getAccountTypes().contains(accType))
								accTemplate.setVisibilityForAdd(key, EGuiVisibility.Hidden);
						} catch(Exception e) {
							Log.w(LOG_TAG, "Exception in fixAccountTypeVisibilities: " + e.toString());
						}
					}			
				}
			});
			traverseGuiKeysTree(root, new GuiKeyAction(map, visEdit) {
				@Override
				public void preProcess(IGuiKey key) {
					if(key.getType() == EGuiKeyType.AccountRelatedPrefKey) {
						EAccSetting setting = (EAccSetting)key.getTag();
						if(setting == null) {
							Log.w(LOG_TAG, "fixAccountTypeVisibilities - Account setting not defined for gui key: " + key.getName());
							return;
						}
						try {
							if(!setting.getAccountTypes().contains(accType))
								accTemplate.setVisibilityForEdit(key, EGuiVisibility.Hidden);
						} catch (Exception e) {
							Log.w(LOG_TAG, "Exception in fixAccountTypeVisibilities: " + e.toString());
						}
					}			
				}
			});
		}
	}

	/**
	 * Visit order for group G holding subgroup S (with key k1) and key k2 is: pre G, pre S, pre
	 * k1, post k1, post S, pre k2, post k2, post G. Subgroups are always walked before a group's
	 * own keys.
	 */
	public static void traverseGuiKeysTree(IGuiKey root, GuiKeyAction action) {
		if(root instanceof IGuiGroupKey) {
			action.preProcess(root);
			IGuiGroupKey group = (IGuiGroupKey)root;
			for(IGuiGroupKey subgroup : group.getSubgroups()) {
				traverseGuiKeysTree(subgroup, action);
			}
			for(IGuiKey key : group.getKeys()) {
				traverseGuiKeysTree(key, action);
			}
			action.postProcess(root);
		}
		else {
			action.preProcess(root);
			action.postProcess(root);
		}
	}

	/**
	 * Carries context for anonymous subclasses; both hooks do nothing by default, so a subclass
	 * overrides only the phase it needs. Every shorter constructor delegates to the five-argument
	 * one, passing null for the fields it omits.
	 */
	public static class GuiKeyAction {
		protected IGuiKeyMap _map;
		protected Branding _branding;
		protected Map<IGuiKey, EGuiVisibility> _visibilities;
		/**
		 * Untyped extra payloads that the subclass must cast, as the account-template action does
		 * with _data1.
		 */
		protected Object _data1;
		protected Object _data2;
		
		public GuiKeyAction() {
			this(null, null, null, null, null);
		}
		public GuiKeyAction(IGuiKeyMap map) {
			this(map, null, null, null, null);
		}
		public GuiKeyAction(IGuiKeyMap map, Map<IGuiKey, EGuiVisibility> visibilities) {
			this(map, null, visibilities, null, null);
		}
		public GuiKeyAction(IGuiKeyMap map, Branding branding, Map<IGuiKey, EGuiVisibility> visibilities) {
			this(map, branding, visibilities, null, null);
		}
		public GuiKeyAction(IGuiKeyMap map, Branding branding, Map<IGuiKey, EGuiVisibility> visibilities, Object data1) {
			this(map, branding, visibilities, data1, null);
		}
		public GuiKeyAction(IGuiKeyMap map, Branding branding, Map<IGuiKey, EGuiVisibility> visibilities, Object data1, Object data2) {
			_map = map;
			_branding = branding;
			_visibilities = visibilities;
			_data1 = data1;
			_data2 = data2;
		}
		
		public void preProcess(IGuiKey key) {}
		public void postProcess(IGuiKey key) {}
	}
}
