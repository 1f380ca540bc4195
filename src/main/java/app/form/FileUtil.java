/*
 * Static helpers for file work on the device: deleting files and directory trees, copying a stream
 * to a path, moving a file into a directory, opening a stream, decoding an image and extracting a
 * zip archive. On failure most helpers write the shared static errorCode, and getErrorMessage
 * turns it into text by indexing errorMessages, so a caller should read the message right after a
 * false or null result. No method here resets errorCode, so it keeps the last failure until
 * another failure overwrites it. moveFile is built from openInputStream, writeStream and
 * deleteFile.
 */
package app.form;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class FileUtil {

	/**
	 * Indexed by errorCode: 1 is set by saveStream for directory creation, 3 by the delete
	 * helpers, 4 by unzip, 5 by openInputStream and 6 by moveFile.
	 */
	public static final String[] errorMessages = {
			"",
			"ディレクトリの作成に失敗しました。",
			"ファイルの保存に失敗しました。",
			"ファイルの削除に失敗しました。",
			"zipの解凍に失敗しました。",
			"ファイルの取得に失敗しました。",
			"ファイルの移動に失敗しました。"};
	/**
	 * Static, so a single value is shared by every caller in the process.
	 */
	public static int errorCode = 0;

	/* ファイル削除 */
	public static boolean deleteFile(String fileName) {

		File file = new File(fileName);

		// A missing file counts as already deleted.
		if (!file.exists()) {
			return true;
		}

		boolean deleteFlg = false;
		try {
			// Directories are not removed here, so a directory path returns false; deleteDirectory
			// handles those.
			if (file.isFile()) {
				deleteFlg = file.delete();
			}
		} catch (SecurityException e) {
			errorCode = 3;
			e.printStackTrace();
		}
		return deleteFlg;
	}

	/* ディレクトリの削除 */
	public static boolean deleteDirectory(String dirName) {

		File file = new File(dirName);
		// Children are deleted depth first before the directory itself, because File.delete only
		// removes an empty directory, and the first child that fails stops the walk and returns
		// false. A plain file path skips this block and is deleted directly.
		if (file.isDirectory() && file.list() != null) {
			for (String childName : file.list()) {
				if (!deleteDirectory(new File(file, childName).toString())) {
					return false;
				}
			}
		}

		boolean deleteFlg = false;
		try {
			deleteFlg = file.delete();
		} catch (SecurityException e) {
			errorCode = 3;
			e.printStackTrace();
		}
		return deleteFlg;
	}

	/*
	 * ストリームからファイルを作成します
	 *
	 * @name ファイル名
	 *
	 * @inStream 入力ストリーム
	 *
	 * @streamSize InputStreamのサイズ
	 */
	public static boolean writeStream(String name, InputStream inStream, long streamSize) {        // 親ディレクトリを生成
		// Rebuilds the parent path from every segment except the last, e.g. "a/b/c.txt" gives
		// "a/b"; a name with no "/" leaves it empty and the method returns false.
		StringBuilder tmp = new StringBuilder();
		String[] array = name.split("/");
		for (int i = 0; i < array.length - 1; i++) {
			if (!tmp.toString().equals(""))
				tmp.append("/");
			tmp.append(array[i]);
		}
		if (!tmp.toString().equals("")) {
			File dir = new File(tmp.toString());
			if (!dir.exists()) {
				if (!dir.mkdirs()) {
					return false;
				}
			}
		} else {
			// 親ディレクトリを含まないファイル名は保存しない
			return false;
		}

		OutputStream outStream = null;

		try {
			File file = new File(name);
			outStream = new FileOutputStream(file);
			byte[] buf = new byte[4096];

			int length;
			long totalLength = 0;

			// Bytes are counted so the total can be checked against the expected size.
			while ((length = inStream.read(buf)) != -1) {
				totalLength += length;
				outStream.write(buf, 0, length);
			}

			// A copy of a different length is a partial file, so it is removed and false returned;
			// errorCode is not set on this path.
			if (streamSize != totalLength) {
				deleteFile(file.toString());
				return false;
			}

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	/*
	 * エラーコードに対応するエラーメッセージを取得する
	 */
	public static String getErrorMessage() {
		if(errorCode > errorMessages.length) {
			return "";
		}

		return errorMessages[errorCode];
	}

	/*
	 * 画像をデコードする
	 */
    public static Bitmap decodeBitmap(String path) {
        // BitmapFactory returns null when the file is missing or cannot be decoded.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        return bitmap;
    }
	/*
	 * InputStreamを取得する
	 */
	public static InputStream openInputStream(String fileName) {
		File file = new File(fileName);
		FileInputStream inputStream = null;

		try {
			// On failure the caller gets null and errorCode becomes 5.
			inputStream = new FileInputStream(file);
		} catch (IOException e) {
			errorCode = 5;
			e.printStackTrace();
		}

		return inputStream;
	}

	/*
	 * ファイル移動
	 */
    public static boolean moveFile(String oldName, String newName) {
        boolean moveFlg = false;

        File file= new File(oldName);

        if (!file.exists()) {
			errorCode = 6;
            return false;
        } else if (!file.isFile()) {
			errorCode = 6;
            return false;
        }

        InputStream inputStream = openInputStream(oldName);

        if(inputStream != null) {
            try {
                // newName is treated as a directory and the source's name is kept, e.g. moving
                // "a/b.txt" to "c" writes "c/b.txt"; the source is deleted only after writeStream
                // confirms the full length was copied.
                String outStreamName = new File(newName, file.getName()).toString();
                long length = file.length();

                moveFlg = writeStream(outStreamName, inputStream, length);
				if(!moveFlg) {
					errorCode = 6;
					return false;
				}

                deleteFile(oldName);
                inputStream.close();
            } catch (IOException e) {
				errorCode = 6;
                e.printStackTrace();
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return moveFlg;
    }

	/*
	 * InputStreamからファイルを保存する
	 */
	public static boolean saveStream(InputStream inputStream, String fileName) {


        File file = new File(fileName);

        //ファイルが入るディレクトリを作成
        int lastSlash = fileName.lastIndexOf("/");
        // fileName must contain a "/": with none, lastIndexOf gives -1 and substring throws.
        String makeDir = fileName.substring(0, lastSlash);

        boolean makeFlg = false;
        File directory = new File(makeDir);

        if (!directory.exists()) {
            //ディレクトリがない場合は作成
            try {
                makeFlg = directory.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(!makeFlg){
				errorCode = 1;
                return false;
            }
        }

		OutputStream outStream = null;

		try {
			// Unlike writeStream, no length check is made, and an IOException returns false
			// without setting errorCode.
			outStream = new FileOutputStream(file);
			byte[] buf = new byte[1024];
			int len;
			while ((len = inputStream.read(buf)) != -1) {
				outStream.write(buf, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
    }

	/*
	 * zip解凍する
	 */
	public static boolean unzip(String zipFile, String dstPath) {
		boolean isDone = false;

		ZipFile za = null;
		try {
			// zip4j extracts every entry under dstPath; only ZipException is caught and mapped to
			// code 4.
			za = new ZipFile(zipFile);
			za.extractAll(dstPath);
			isDone = true;
		} catch (ZipException e) {
			errorCode = 4;
			e.printStackTrace();
		}

		return isDone;
	}

}
