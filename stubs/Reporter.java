/**
 * Stand-in for the GameNet score client, which sends score reports to GameNet's server: it keeps
 * the lines and the record it is given, and flush() prints that report on standard output in
 * place of sending it. Mode, key and limit only matter to the real server, so they are not kept.
 */
public final class Reporter
{
	private static final StringBuffer lines = new StringBuffer();
	private static String recordName;
	private static int recordScore;
	private static String recordScoreText;

	/** Set once the report is sent. */
	public boolean ready;

	public static void setMode(int mode)
	{
	}

	public static void setKey(String key)
	{
	}

	public static void setLimit(int limit)
	{
	}

	public static void addLine(String line)
	{
		lines.append(line).append('\n');
	}

	public static void record(String name, int score, String scoreText)
	{
		recordName = name;
		recordScore = score;
		recordScoreText = scoreText;
	}

	public final void flush()
	{
		System.out.println("Reporter: " + lines + "name " + recordName + ", score " + recordScore + " (" + recordScoreText + ")");
		lines.setLength(0);
		ready = true;
	}
}
