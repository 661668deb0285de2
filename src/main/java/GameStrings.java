/**
 * 游戏字符串常量（中文版）
 */

public final class GameStrings {


	/**
	 * Not final, so any code can reassign this or any other field here at runtime, and readers see
	 * whatever value was stored last.
	 */
	public static String yesText = "是";

	/**
	 * Paired with yesText as the two answers to a yes/no question, such as the one in
	 * musicPromptText.
	 */
	public static String noText = "否";
	/**
	 * 是否播放背景音乐的提示文本
	 */

	public static String musicPromptText = "是否需要音乐？";

	/**
	 * Tells the player to press the left soft key.
	 */
	public static String leftSoftKeyHint = "按左软键";

	/**
	 * Label for the volume setting.
	 */
	public static String volumeLabel = "音量";

	/**
	 * The 16 games this text mentions match the 16 entries of gameTitles and the four groups of
	 * four help texts in gameHelpTexts.
	 */
	public static String challengeIntroText = "挑战四个不同的主题-沙滩，海洋，公园和游乐场中的16个简单而独具创意的游戏，游戏分8个区域，你可以通过赢得奖杯去解锁这些区域。";

	/**
	 * Held as a plain string; nothing in this class opens or checks it.
	 */
	public static String websiteUrl = "http://www.game-portal.example";

	/**
	 * 游戏中用于显示的字母字符数组
	 */
	public static char[] letterChars = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};

	/**
	 * 游戏帮助文本
	 * 包含所有游戏的操作说明和提示
	 */
	public static String[][] gameHelpTexts = {{"按2向上串水果。按4/左和6/右移动。如果3个同类水果连接，水果将消除。如果超过6个水果在棒子上串联，则游戏结束。", "抢香蕉，以赢得更多的分数和时间。如果被椰子砸到你会损失时间。当时间用完则游戏结束，按4/左和6/右移动。", "当热气球移动到匹配的彩色光束时，按对应的数字提示键将气球爆破。如果按对你将会获得分数和更多时间，反之将损失时间，当时间用完则游戏结束。", "让迈克安全的过河，高度和距离的调整取决于头顶能量的多少，掉入河中则游戏结束。按4/左和6/右移动，按5或2跳起。"}, {"接更多的鱼以获得得分和更多时间。如果碰到鲨鱼或鳄鱼你会损失时间。游戏的时候，当时间用完则游戏结束。按住5或2向上浮动。", "按正确的顺序按下数字将海鸥捉住。如果按对你将会获得分数和更多时间，反之将损失时间，当时间用完则游戏结束。", "你一定要躲避危险的食人鱼。生命值耗尽则游戏结束。按2/上和8/下移动， 4/左和6/右移动。", "找到动作不同于其它的那只海鸥，如果选错了则游戏结束。按2/上和8/下，4/左和6/右移动选择海鸥，按5确认。"}, {"按5键丢下一块冰块，尽可能看准丢下。冰块堆倒塌则游戏结束。", "按住相应的数字键融化雪花。如果三片雪花落到地上，则游戏结束。", "你必须控制冰块不要到达地面。如果5个相同颜色的冰块相连，冰块会被消除，按4/左和6/右移动，按8向下以收集相同颜色的冰块。按2向上丢冰块。", "找到角色躲藏的地方，如果选择不正确游戏将会结束，按4/左和6/右移动，按5确认选择。"}, {"按2/上和8/下，4/左和6/右移动，按提示顺序击鼓。击鼓顺序错误则游戏结束。", "按数字键1-9去击打地鼠。如果按对你将会获得更多的积分和时间。如果击中熊则游戏结束。", "你要将卡片按照花色配对。时间用完则游戏结束。按4/左和6/右移动，按2/上和8/下移动，按5确认选择。", "当气球飞入爆破区域，按显示在每一个气球的号码引爆他们，如果按对你将会获得分数和更多时间，反之将损失时间，当时间用完则游戏结束。"}};

	/**
	 * 界面标题
	 */
	public static String[] screenTitles = {"主菜单", "", "关于", "帮助", "选项"};


	/**
	 * 游戏标题数组
	 */
	public static String[] gameTitles = {"彩色的冰块", "考眼力", "翻牌", "水果串串", "融雪花", "彩色热气球", "捉海鸥", "抢香蕉", "爆气球", "砸地鼠", "捉鱼", "垒冰块", "找不同", "躲避食人鱼", "跟我学", "勇往直前"};

	/**
	 * onLabel and offLabel are the two state labels for an on/off setting such as the one named by
	 * soundLabel.
	 */
	public static String onLabel = "开";

	public static String offLabel = "关";

	/**
	 * Label for the sound setting.
	 */
	public static String soundLabel = "声音";

	/**
	 * 主菜单选项
	 */
	public static String[] menuItems = {"继续", "新游戏", "排行榜", "选项", "帮助", "关于", "更多游戏", "更多游戏", "退出"};

	/**
	 * 暂停菜单选项
	 */
	public static String[] backMenuItems = {"返回", "选项", "帮助", "退出游戏"};

	/**
	 * 加载文本
	 */
	public static String loadingText = "加载中";

	/**
	 * 提示信息
	 */
	public static String enterNameText = "输入名字";

	/**
	 * Paired with cancelText as the two answers to a confirm prompt.
	 */
	public static String confirmText = "确认";

	public static String cancelText = "取消";

	public static String continueText = "继续";

	/**
	 * Same text as the last entry of backMenuItems, but kept as its own field, so changing one
	 * does not change the other.
	 */
	public static String quitGameText = "退出游戏";

	/**
	 * 游戏故事文本数组
	 * 存储游戏剧情和过关提示信息
	 */
	public static String[] storyTexts = {"你好，我是迈克。欢迎来到玛丽天堂，你敢于挑战吗？通过这16个具有挑战性和独具创意的游戏，它将测试你的技能，去不断挑战最高分数，努力在每个游戏中都成为冠军吧！每个游戏中搜集奖杯的说明会帮助你获得最高的积分。", "恭喜你！新的游戏区域已经打开！继续努力吧！本关赢得1个金杯或两个银杯，你就可以打开下一个游戏区域。", "酷毙了！新的游戏区域已经打开！本关赢得1个金杯或两个银杯，去打开下一个游戏区域。我相信你可以做得更好。", "太棒了！新的游戏区域已经打开！本关赢得1个金杯或两个银杯，去打开下一个游戏区域。我对你充满希望.", "完美极了！新的游戏区域已经打开！本关赢得1个金杯或两个银杯，去打开下一个游戏区域。加油吧！", "棒极了！新的游戏区域已经打开！本关赢得1个金杯或两个银杯，去打开下一个游戏区域。我相信你可以做到！", "好极了！新的游戏区域已经打开！本关赢得1个金杯或两个银杯，去打开最后一个游戏区域。你离胜利很近了！", "恭喜你！最后一个游戏区域已经打开！你需要在所有的游戏获得金杯，你将成为最终的玛丽天堂的博士！"};

	/**
	 * Index 0 warns that records will be deleted, and index 1 asks whether to quit the game.
	 */
	public static String[] confirmMessages = {"记录将被删除", "退出游戏？"};

	/**
	 * Five codes at indexes 0 to 4.
	 */
	public static String[] languageCodes = {"en", "pt", "pl", "cs", "tr"};

	/**
	 * Asks whether to play again.
	 */
	public static String playAgainPromptText = "再来一次？";

	/**
	 * Label for the map.
	 */
	public static String mapLabel = "地图";
}
