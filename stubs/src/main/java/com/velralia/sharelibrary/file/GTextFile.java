// Stand-in for the maker's shared library, which is not available: a text file held as its lines.
package com.velralia.sharelibrary.file;

import exc.ExceptionHandler;
import exc.GException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class GTextFile
{
	private List<String> m_listText=new ArrayList<>();

	/**
	 * Reads the file's lines; a missing file is created empty, with its folders, when asked.
	 */
	public GTextFile(String strPath, GFile.CreateNewFile_OnNotExist createnewfile) throws GException
	{
		try
		{
			GFile file=new GFile(strPath);
			if(file.exists())
			{
				m_listText=new ArrayList<>(Files.readAllLines(file.toPath(),StandardCharsets.UTF_8));
			}
			else if(createnewfile==GFile.CreateNewFile_OnNotExist.Yes)
			{
				if(file.getAbsoluteFile().getParentFile()!=null)
				{
					file.getAbsoluteFile().getParentFile().mkdirs();
				}
				file.createNewFile();
			}
		}
		catch(Exception e)
		{
			ExceptionHandler.display(e);
			throw new GException(e);
		}
	}

	public List<String> getTexts()
	{
		return m_listText;
	}

	public void addText_NewLine(String strText)
	{
		m_listText.add(strText);
	}

	/**
	 * Writes every line, each ending with a new line.
	 */
	public void writeToStorage(String strPath) throws GException
	{
		try
		{
			Files.write(new GFile(strPath).toPath(),m_listText,StandardCharsets.UTF_8);
		}
		catch(Exception e)
		{
			ExceptionHandler.display(e);
			throw new GException(e);
		}
	}
}
