/*
 * Pairs an integer result code with a message; Java sets both only in the constructor and reads
 * them through getters.
 */
package jp.jalletia.rmc;

/**
 * 非同期の結果。result と message はネイティブ側が書き込む。
 */
public class RMCResultObject
{
	private int result;
	private String message;

	public RMCResultObject(int result, String message)
	{
		this.result = result;
		this.message = message;
	}

	public int getResult()
	{
		return result;
	}

	public String getMessage()
	{
		return message;
	}
}
