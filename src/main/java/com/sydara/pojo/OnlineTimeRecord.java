/*
 * Plain data holder for a time record: a teacher uid, start and end times and an online time as
 * strings, plus book, level, lesson, game and menu ids, a click count and a type as ints.
 * Accessors, an all-field constructor, a no-argument constructor and a toString cover every field.
 */
package com.sydara.pojo;

/**
 * 在线时长纪录
 * 
 */
public class OnlineTimeRecord {

	public String getT_uid() {
		return t_uid;
	}

	public void setT_uid(String t_uid) {
		this.t_uid = t_uid;
	}

	public String getStart_time() {
		return start_time;
	}

	public void setStart_time(String start_time) {
		this.start_time = start_time;
	}

	public String getEnd_time() {
		return end_time;
	}

	public void setEnd_time(String end_time) {
		this.end_time = end_time;
	}

	public int getBook_id() {
		return book_id;
	}

	public void setBook_id(int book_id) {
		this.book_id = book_id;
	}

	public int getLevel_id() {
		return level_id;
	}

	public void setLevel_id(int level_id) {
		this.level_id = level_id;
	}

	public int getLesson_id() {
		return lesson_id;
	}

	public void setLesson_id(int lesson_id) {
		this.lesson_id = lesson_id;
	}

	public int getGame_id() {
		return game_id;
	}

	public void setGame_id(int game_id) {
		this.game_id = game_id;
	}

	public String getOnline_time() {
		return online_time;
	}

	public void setOnline_time(String online_time) {
		this.online_time = online_time;
	}

	public int getMenu_id() {
		return menu_id;
	}

	public void setMenu_id(int menu_id) {
		this.menu_id = menu_id;
	}

	public int getClick_num() {
		return click_num;
	}

	public void setClick_num(int click_num) {
		this.click_num = click_num;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	private String t_uid;
	private String start_time;
	private String end_time;
	private int book_id;
	private int level_id;
	private int lesson_id;
	private int game_id;
	private String online_time;
	private int menu_id;
	private int click_num;
	private int type;

	/**
	 * Takes all eleven fields in declaration order. Seven of the parameters are int, so the
	 * compiler won't catch two of them swapped.
	 */
	public OnlineTimeRecord(String t_uid, String start_time, String end_time, int book_id, int level_id, int lesson_id, int game_id, String online_time,
			int menu_id, int click_num, int type) {
		super();
		this.t_uid = t_uid;
		this.start_time = start_time;
		this.end_time = end_time;
		this.book_id = book_id;
		this.level_id = level_id;
		this.lesson_id = lesson_id;
		this.game_id = game_id;
		this.online_time = online_time;
		this.menu_id = menu_id;
		this.click_num = click_num;
		this.type = type;
	}

	/**
	 * Leaves every int field at 0 and every String field null until the setters fill them.
	 */
	public OnlineTimeRecord() {
		super();
	}

	@Override
	public String toString() {
		return "OnlineTimeRecord [t_uid=" + t_uid + ", start_time=" + start_time + ", end_time=" + end_time + ", book_id=" + book_id + ", level_id=" + level_id
				+ ", lesson_id=" + lesson_id + ", game_id=" + game_id + ", online_time=" + online_time + ", menu_id=" + menu_id + ", click_num=" + click_num
				+ ", type=" + type + "]";
	}
	

}
