/*
 * Resolves resource ids into loadable resources and holds the isometric tile sizes for each screen
 * resolution. A resource id is the outer index of RES_CONFIGS. The row in the current language's
 * slot, or in slot 5 when the resource does not depend on language, gives a type and an index into
 * RES_NAMES, where the class-path path is found. Sprite and font rows also name a second resource
 * id, an image row for their atlas. Sound ids map further through RES_IDS to Android raw
 * resources. All tables are static and shared, and the tile arrays are not final, so they can
 * change at run time.
 */
package com.talvatra.puzzle;

/**
 * Resource tables read by ResourceManager and AudioSystem, languages, and the per-resolution tile
 * settings. RES_CONFIGS[resource id][language 0..4, 5 = any language] is a row {type, ...}:
 * {1, name} image, {2, name} sound, {3, name, image id} sprite, {4, 1, name, atlas image id} bitmap
 * font, {5, name, number of texts} texts; name is an index into RES_NAMES.
 */
public class Parameters {
	/** 0 en, 1 de, 2 es, 3 fr, 4 it; [0] is used until the saved language is read. */
	public static final int[] LANG_AVAILABLE = {0, 1, 2, 3, 4};
	/**
	 * Indexed by the name field of a RES_CONFIGS row, never by resource id, so the two orders
	 * differ: resource 21 has the row {1, 15} and therefore the path at index 15, the title image.
	 * Every path starts with a slash, which makes Class.getResourceAsStream in Image.createImage
	 * look it up from the class-path root rather than beside this package. Reordering this array
	 * moves every name index after the change, so the rows of RES_CONFIGS would have to be
	 * renumbered with it.
	 */
	public static final String[] RES_NAMES = {
		"/assets/images/logo_developer.png", "/assets/images/logo_partner.png", "/assets/images/logo_publisher.png",
		"/assets/images/logo_channel.png", "/assets/images/help_controls.png", "/assets/images/help_exit.png",
		"/assets/images/help_block.png", "/assets/images/help_bridge.png", "/assets/images/help_laser.png",
		"/assets/images/help_teleport.png", "/assets/images/help_switch.png", "/assets/images/help_spawner.png",
		"/assets/images/button_menu.png", "/assets/images/button_ghost.png", "/assets/images/button_master.png",
		"/assets/images/title.png", "/assets/sprites/arrow.m", "/assets/sprites/arrows.m",
		"/assets/sprites/block_master.m", "/assets/sprites/block_mirror.m", "/assets/sprites/block_ghost.m",
		"/assets/sprites/block_ghost_glow.m", "/assets/sprites/decorations.m", "/assets/sprites/move_effect.m",
		"/assets/images/background0.png", "/assets/fonts/font58.bin", "/assets/fonts/font59.bin",
		"/assets/fonts/font60.bin", "/assets/fonts/font61.bin", "/res/raw/theme1.wav",
		"/res/raw/theme2.wav", "/res/raw/theme3.wav", "/res/raw/theme4.wav",
		"/res/raw/fall.wav", "/res/raw/laser_off.wav", "/res/raw/laser_on.wav",
		"/res/raw/level_end.wav", "/res/raw/level_start.wav", "/res/raw/move.wav",
		"/res/raw/open_close_bridge.wav", "/res/raw/spawn_ghost_block.wav", "/res/raw/spawn_mirror_block.wav",
		"/res/raw/switch_blocks.wav", "/res/raw/teleport_end.wav", "/res/raw/teleport_start.wav",
		"/assets/texts/texts_en.txt", "/assets/texts/texts_de.txt", "/assets/texts/texts_es.txt",
		"/assets/texts/texts_fr.txt", "/assets/texts/texts_it.txt", "/assets/texts/common.txt",
		"/assets/images/cloud0_1.png", "/assets/images/cloud0_2.png", "/assets/images/cloud0_3.png",
		"/assets/images/cloud0_4.png", "/assets/sprites/lights.m", "/assets/sprites/stones.m",
		"/assets/images/platform.png", "/assets/images/menu_background.png", "/assets/sprites/buttons.m",
		"/assets/sprites/softkey.m", "/assets/sprites/level_packs.m", "/assets/sprites/level_icons.m",
		"/assets/images/cloud3_1.png", "/assets/images/cloud3_2.png", "/assets/images/cloud3_3.png",
		"/assets/images/cloud3_4.png", "/assets/images/cloud4_1.png", "/assets/images/cloud4_2.png",
		"/assets/images/cloud4_3.png", "/assets/images/cloud4_4.png", "/assets/fonts/font189.bin",
		"/assets/sprites/icons.m", "/assets/sprites/awards.m", "/assets/images/popup_cap.png",
		"/assets/images/popup_foot.png", "/assets/images/popup_left.png", "/assets/images/popup_right.png",
		"/assets/images/background1.png", "/assets/images/background2.png", "/assets/images/background3.png",
		"/assets/images/background4.png", "/assets/images/button_zoom_in.png", "/assets/images/button_zoom_out.png",
		"/assets/images/help_collapsible.png", "/assets/images/help_awards.png", "/assets/images/help_key1.png",
		"/assets/images/help_key2.png", "/assets/images/help_key3.png", "/assets/images/help_key4.png",
		"/assets/images/help_key5.png", "/assets/images/help_key6.png", "/assets/images/select_button.png",
		"/assets/images/select_icon.png", "/assets/images/select_level.png", "/assets/images/arrow.png",
		"/assets/images/block_master.png", "/assets/images/block_mirror.png", "/assets/images/block_ghost.png",
		"/assets/images/block_ghost_glow.png", "/assets/images/decorations.png", "/assets/fonts/font58.png",
		"/assets/fonts/font59.png", "/assets/fonts/font60.png", "/assets/fonts/font61.png",
		"/assets/fonts/font189.png", "/assets/images/flag_en.png", "/assets/images/flag_de.png",
		"/assets/images/flag_es.png", "/assets/images/flag_fr.png", "/assets/images/flag_it.png",
		"/assets/images/arrows.png", "/assets/images/move_effect.png", "/assets/images/lights.png",
		"/assets/images/stones.png", "/assets/images/buttons.png", "/assets/images/softkey.png",
		"/assets/images/level_packs.png", "/assets/images/level_icons.png", "/assets/images/icons.png",
		"/assets/images/awards.png",
	};
	/**
	 * Position in the outer array is the resource id, so the null rows pad out ids with no
	 * resource and keep every later row at its number. Inserting or removing a row shifts the ids
	 * that Config's queues and the atlas fields of sprite and font rows depend on. Traced: id 58
	 * is {4, 1, 25, 221}, a bitmap font read from name 25 (font58.bin) with atlas image 221, whose
	 * row {1, 101} gives font58.png. Id 160 fills only the five language slots, so for language 2
	 * it reads name 47 (texts_es.txt) with 52 texts. Config's queues list each atlas image before
	 * the sprite or font naming it, such as 221 before 58.
	 */
	public static final int[][][] RES_CONFIGS = {
		{null, null, null, null, null, {1, 0}}, // 0 logo_developer
		null, null, null, // 1-3
		{null, null, null, null, null, {1, 1}}, // 4 logo_partner
		{null, null, null, null, null, {1, 2}}, // 5 logo_publisher
		{null, null, null, null, null, {1, 3}}, // 6 logo_channel
		null, null, null, // 7-9
		{null, null, null, null, null, {1, 4}}, // 10 help_controls
		{null, null, null, null, null, {1, 5}}, // 11 help_exit
		{null, null, null, null, null, {1, 6}}, // 12 help_block
		{null, null, null, null, null, {1, 7}}, // 13 help_bridge
		{null, null, null, null, null, {1, 8}}, // 14 help_laser
		{null, null, null, null, null, {1, 9}}, // 15 help_teleport
		{null, null, null, null, null, {1, 10}}, // 16 help_switch
		{null, null, null, null, null, {1, 11}}, // 17 help_spawner
		{null, null, null, null, null, {1, 12}}, // 18 button_menu
		{null, null, null, null, null, {1, 13}}, // 19 button_ghost
		{null, null, null, null, null, {1, 14}}, // 20 button_master
		{null, null, null, null, null, {1, 15}}, // 21 title
		null, null, null, null, null, null, null, null, null, null, null, null, // 22-33
		null, null, // 34-35
		{null, null, null, null, null, {3, 16, 215}}, // 36 arrow
		{null, null, null, null, null, {3, 17, 231}}, // 37 arrows
		{null, null, null, null, null, {3, 18, 216}}, // 38 block_master
		{null, null, null, null, null, {3, 19, 217}}, // 39 block_mirror
		{null, null, null, null, null, {3, 20, 218}}, // 40 block_ghost
		{null, null, null, null, null, {3, 21, 219}}, // 41 block_ghost_glow
		{null, null, null, null, null, {3, 22, 220}}, // 42 decorations
		null, null, null, // 43-45
		{null, null, null, null, null, {3, 23, 232}}, // 46 move_effect
		null, null, null, null, // 47-50
		{null, null, null, null, null, {1, 24}}, // 51 background0
		null, null, null, null, null, null, // 52-57
		{null, null, null, null, null, {4, 1, 25, 221}}, // 58 font58
		{null, null, null, null, null, {4, 1, 26, 222}}, // 59 font59
		{null, null, null, null, null, {4, 1, 27, 223}}, // 60 font60
		{null, null, null, null, null, {4, 1, 28, 224}}, // 61 font61
		null, null, null, null, null, null, null, null, null, null, null, null, // 62-73
		null, null, null, null, null, null, null, null, null, null, null, null, // 74-85
		null, null, null, null, null, null, null, null, null, null, null, null, // 86-97
		null, null, null, null, null, null, null, null, null, null, null, null, // 98-109
		null, null, null, null, null, null, null, null, null, null, null, null, // 110-121
		null, null, null, null, null, null, null, null, null, null, null, null, // 122-133
		null, null, null, null, null, null, null, null, null, null, // 134-143
		{null, null, null, null, null, {2, 29}}, // 144 theme1
		{null, null, null, null, null, {2, 30}}, // 145 theme2
		{null, null, null, null, null, {2, 31}}, // 146 theme3
		{null, null, null, null, null, {2, 32}}, // 147 theme4
		{null, null, null, null, null, {2, 33}}, // 148 fall
		{null, null, null, null, null, {2, 34}}, // 149 laser_off
		{null, null, null, null, null, {2, 35}}, // 150 laser_on
		{null, null, null, null, null, {2, 36}}, // 151 level_end
		{null, null, null, null, null, {2, 37}}, // 152 level_start
		{null, null, null, null, null, {2, 38}}, // 153 move
		{null, null, null, null, null, {2, 39}}, // 154 open_close_bridge
		{null, null, null, null, null, {2, 40}}, // 155 spawn_ghost_block
		{null, null, null, null, null, {2, 41}}, // 156 spawn_mirror_block
		{null, null, null, null, null, {2, 42}}, // 157 switch_blocks
		{null, null, null, null, null, {2, 43}}, // 158 teleport_end
		{null, null, null, null, null, {2, 44}}, // 159 teleport_start
		{{5, 45, 52}, {5, 46, 52}, {5, 47, 52}, {5, 48, 52}, {5, 49, 52}, null}, // 160 texts
		{null, null, null, null, null, {5, 50, 11}}, // 161 common
		{null, null, null, null, null, {1, 51}}, // 162 cloud0_1
		{null, null, null, null, null, {1, 52}}, // 163 cloud0_2
		{null, null, null, null, null, {1, 53}}, // 164 cloud0_3
		{null, null, null, null, null, {1, 54}}, // 165 cloud0_4
		null, null, // 166-167
		{null, null, null, null, null, {3, 55, 233}}, // 168 lights
		{null, null, null, null, null, {3, 56, 234}}, // 169 stones
		{null, null, null, null, null, {1, 57}}, // 170 platform
		{null, null, null, null, null, {1, 58}}, // 171 menu_background
		null, null, // 172-173
		{null, null, null, null, null, {3, 59, 235}}, // 174 buttons
		{null, null, null, null, null, {3, 60, 236}}, // 175 softkey
		null, null, // 176-177
		{null, null, null, null, null, {3, 61, 237}}, // 178 level_packs
		{null, null, null, null, null, {3, 62, 238}}, // 179 level_icons
		{null, null, null, null, null, {1, 63}}, // 180 cloud3_1
		{null, null, null, null, null, {1, 64}}, // 181 cloud3_2
		{null, null, null, null, null, {1, 65}}, // 182 cloud3_3
		{null, null, null, null, null, {1, 66}}, // 183 cloud3_4
		{null, null, null, null, null, {1, 67}}, // 184 cloud4_1
		{null, null, null, null, null, {1, 68}}, // 185 cloud4_2
		{null, null, null, null, null, {1, 69}}, // 186 cloud4_3
		{null, null, null, null, null, {1, 70}}, // 187 cloud4_4
		null, // 188
		{null, null, null, null, null, {4, 1, 71, 225}}, // 189 font189
		null, // 190
		{null, null, null, null, null, {3, 72, 239}}, // 191 icons
		null, // 192
		{null, null, null, null, null, {3, 73, 240}}, // 193 awards
		{null, null, null, null, null, {1, 74}}, // 194 popup_cap
		{null, null, null, null, null, {1, 75}}, // 195 popup_foot
		{null, null, null, null, null, {1, 76}}, // 196 popup_left
		{null, null, null, null, null, {1, 77}}, // 197 popup_right
		{null, null, null, null, null, {1, 78}}, // 198 background1
		{null, null, null, null, null, {1, 79}}, // 199 background2
		{null, null, null, null, null, {1, 80}}, // 200 background3
		{null, null, null, null, null, {1, 81}}, // 201 background4
		{null, null, null, null, null, {1, 82}}, // 202 button_zoom_in
		{null, null, null, null, null, {1, 83}}, // 203 button_zoom_out
		{null, null, null, null, null, {1, 84}}, // 204 help_collapsible
		{null, null, null, null, null, {1, 85}}, // 205 help_awards
		{null, null, null, null, null, {1, 86}}, // 206 help_key1
		{null, null, null, null, null, {1, 87}}, // 207 help_key2
		{null, null, null, null, null, {1, 88}}, // 208 help_key3
		{null, null, null, null, null, {1, 89}}, // 209 help_key4
		{null, null, null, null, null, {1, 90}}, // 210 help_key5
		{null, null, null, null, null, {1, 91}}, // 211 help_key6
		{null, null, null, null, null, {1, 92}}, // 212 select_button
		{null, null, null, null, null, {1, 93}}, // 213 select_icon
		{null, null, null, null, null, {1, 94}}, // 214 select_level
		{null, null, null, null, null, {1, 95}}, // 215 arrow
		{null, null, null, null, null, {1, 96}}, // 216 block_master
		{null, null, null, null, null, {1, 97}}, // 217 block_mirror
		{null, null, null, null, null, {1, 98}}, // 218 block_ghost
		{null, null, null, null, null, {1, 99}}, // 219 block_ghost_glow
		{null, null, null, null, null, {1, 100}}, // 220 decorations
		{null, null, null, null, null, {1, 101}}, // 221 font58
		{null, null, null, null, null, {1, 102}}, // 222 font59
		{null, null, null, null, null, {1, 103}}, // 223 font60
		{null, null, null, null, null, {1, 104}}, // 224 font61
		{null, null, null, null, null, {1, 105}}, // 225 font189
		{null, null, null, null, null, {1, 106}}, // 226 flag_en
		{null, null, null, null, null, {1, 107}}, // 227 flag_de
		{null, null, null, null, null, {1, 108}}, // 228 flag_es
		{null, null, null, null, null, {1, 109}}, // 229 flag_fr
		{null, null, null, null, null, {1, 110}}, // 230 flag_it
		{null, null, null, null, null, {1, 111}}, // 231 arrows
		{null, null, null, null, null, {1, 112}}, // 232 move_effect
		{null, null, null, null, null, {1, 113}}, // 233 lights
		{null, null, null, null, null, {1, 114}}, // 234 stones
		{null, null, null, null, null, {1, 115}}, // 235 buttons
		{null, null, null, null, null, {1, 116}}, // 236 softkey
		{null, null, null, null, null, {1, 117}}, // 237 level_packs
		{null, null, null, null, null, {1, 118}}, // 238 level_icons
		{null, null, null, null, null, {1, 119}}, // 239 icons
		{null, null, null, null, null, {1, 120}}, // 240 awards
	};
	/** Sound resource id -> raw resource: 144-147 the themes, 148-159 the effects. */
	public static final int[] RES_IDS = new int[160];
	static {
		// Listed in the order of resource ids 144 to 159 as they appear in RES_CONFIGS, because
		// the position in this array alone decides which id each raw resource gets. Example:
		// R.raw.move sits at position 9 and so lands in RES_IDS[153], the id whose row {2, 38}
		// names move.wav. The R.raw constants are the resource ids Android generates for the files
		// under res/raw.
		int[] raw = {R.raw.theme1, R.raw.theme2, R.raw.theme3, R.raw.theme4, R.raw.fall, R.raw.laser_off, R.raw.laser_on,
				R.raw.level_end, R.raw.level_start, R.raw.move, R.raw.open_close_bridge, R.raw.spawn_ghost_block,
				R.raw.spawn_mirror_block, R.raw.switch_blocks, R.raw.teleport_end, R.raw.teleport_start};
		// Copies the 16 raw ids into slots 144 to 159. 144 + 16 equals the array length of 160, so
		// there is no room for another sound, and a longer list would throw while the class
		// initialises. Slots 0 to 143 keep the default 0, so only sound ids from 144 upward have
		// an entry here.
		System.arraycopy(raw, 0, RES_IDS, 144, raw.length);
	}
	/**
	 * Isometric tiles per resolution (normal, big, large, small): a 2:1 diamond, one cell along x
	 * goes (+LEFT_RIGHT_HORIZONTAL, -LEFT_RIGHT_VERTICAL) on screen, along y (+UP_DOWN_HORIZONTAL,
	 * +UP_DOWN_VERTICAL). They match the art of sprite 42 and of the blocks.
	 */
	public static int[] SETTINGS_TILE_WIDTH = {40, 64, 64, 24};
	/**
	 * Tile height is half the width in every column (40/20, 64/32, 64/32, 24/12), which gives the
	 * 2:1 diamond. The offset arrays below are the halves of these two sizes, so a new resolution
	 * needs all of them kept in that proportion.
	 */
	public static int[] SETTINGS_TILE_HEIGHT = {20, 32, 32, 12};
	/**
	 * Half the tile width. Worked for the normal column: one cell along x moves (+20, -10) and one
	 * along y moves (+20, +10), so stepping one cell along both lands at (+40, 0), exactly one
	 * tile width to the right on the same screen row.
	 */
	public static int[] SETTINGS_TILE_LEFT_RIGHT_HORIZONTAL_OFFSET = {20, 32, 32, 12};
	/**
	 * Half the tile height (20, 32, 32, 12 halved to 10, 16, 16, 6). For the big column, one cell
	 * along x rises 16 pixels and one along y falls 16, so a step along each axis cancels out
	 * vertically.
	 */
	public static int[] SETTINGS_TILE_LEFT_RIGHT_VERTICAL_OFFSET = {10, 16, 16, 6};
	/**
	 * Equal to LEFT_RIGHT_HORIZONTAL_OFFSET in each column, so both grid axes advance rightwards
	 * by the same amount. Moving one cell along x and then back one along y leaves screen x
	 * unchanged: in the small column (+12, -6) plus (-12, -6) gives (0, -12), straight up one tile
	 * height.
	 */
	public static int[] SETTINGS_TILE_UP_DOWN_HORIZONTAL_OFFSET = {20, 32, 32, 12};
	/**
	 * Equal to LEFT_RIGHT_VERTICAL_OFFSET in each column. The four offset arrays and the two size
	 * arrays share one index per resolution, so adding a resolution means appending a value to all
	 * six together, and a shorter array would throw when that index is read.
	 */
	public static int[] SETTINGS_TILE_UP_DOWN_VERTICAL_OFFSET = {10, 16, 16, 6};
}
