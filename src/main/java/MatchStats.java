// Statistics of a match, recorded when it ends
final class MatchStats
{
	static void record()
	{
	}
}
