/*
 * Fetches an XML download list from a URL, parses it with DOM, and turns each DownloadItem under a
 * DownloadList child of the root into a ContentInfo. Each item starts with a zeroed download
 * state. While an item's fields are read, its RO file is downloaded straight into the RO
 * directory, but only when the file name resolves inside that directory. Each item is then
 * reconciled with the stored record for its product GUID: a new GUID is inserted, a finished item
 * is reported back over HTTP, and an item is replaced when it has a resource error or changed URLs
 * before any progress. Any exception stops the whole pass and returns false. Items already written
 * by then stay written.
 */
package com.quatetix.XMLParse;

import com.quatetix.ConfigInfo;
import com.quatetix.ContentInfo;
import com.quatetix.Db.DBHelper;
import com.quatetix.EReaderLog;
import com.quatetix.FileUtils.FileDirectory;
import com.quatetix.FileUtils.HttpDownloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ParseDownloadList {

	/**
	 * Tag passed with every log.log call in this class.
	 */
	private String TAG = "ParseDownloadList";
	private EReaderLog log = new EReaderLog();
	/**
	 * Returns the node value of the first child only. For <Author>abc</Author> it returns "abc".
	 * For an empty element such as <Author/>, or a null node, it returns null. If the first child
	 * is an element rather than text, DOM gives it a null node value, so null comes back as well.
	 */
	private String getMyTextNode(Node node) {
		// 获得子Node
		String value = null;
        if (node != null) {
            Node firstChild = node.getFirstChild();
            if (firstChild != null) {
                value = firstChild.getNodeValue();
            }

        }
		return value;
	}

	/**
	 * Both paths are canonicalised, which resolves ".." and symbolic links before comparing.
	 * Example: dir "/home/ro" and name "../etc/x" give target "/home/etc/x" against basePath
	 * "/home/ro/", so the result is false. The trailing separator is appended so that
	 * "/home/ro2/x" does not pass as being inside "/home/ro". A null name returns true, and an
	 * IOException from canonicalisation reaches xmlParse's catch.
	 */
	private static boolean isInsideDir(String dir, String name) throws IOException {
		if (name == null) {
			return true;
		}
		File base = new File(dir == null || dir.length() == 0 ? "." : dir).getCanonicalFile();
		String target = new File(base, name).getCanonicalPath();
		String basePath = base.getPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return target.startsWith(basePath);
	}

	/**
	 * 解析下载列表XML并更新内容记录
	 * 
	 * @return 解析成功返回true，出错返回false
	 */
	public boolean xmlParse(String xmlURL,
			DBHelper mDB) {
		// Home directory from ConfigInfo. It is read once per call and used as the base for every
		// item's RO directory.
		String BasePath = ConfigInfo.getHomeDir();

		DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
		// 禁止解析外部实体
		try {
			// These features turn off general and parameter external entities. If the factory
			// rejects a feature, the error is only printed and parsing goes on with the factory's
			// defaults.
			domfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

		try {
			log.log(TAG, "begin  parse");
			// Everything from here down runs inside one try block. A failure in the download, the
			// parse, the database or the HTTP report jumps to the catch and makes the method
			// return false.
			DocumentBuilder dombuilder = domfac.newDocumentBuilder();
			InputStream is = HttpDownloader.getInputStreamFromUrl(xmlURL);
			Document doc;
			try {
				doc = dombuilder.parse(is);
			} finally {
				// The stream is closed in finally, so it is released even when parse throws.
				is.close();
			}
			// 获得根元素结点
			Element root = doc.getDocumentElement();

			// The root's children include whitespace text nodes. The name check below keeps only
			// elements named DownloadList, and more than one DownloadList is processed in document
			// order.
			NodeList XHRDBOSS = root.getChildNodes();

			if (XHRDBOSS != null) {
				for (int i = 0; i < XHRDBOSS.getLength(); i++) {
					Node downloadlist = XHRDBOSS.item(i);// DownloadList

					if (downloadlist.getNodeName().equals("DownloadList")) {
						NodeList Downlists = downloadlist.getChildNodes();

						if (Downlists != null) {
							for (int j = 0; j < Downlists.getLength(); j++) {
								Node downloadItem = Downlists.item(j);// DownloadItem

								if (downloadItem.getNodeName().equals(
										"DownloadItem")) {

									// Every item starts as waiting, with breakpoint, progress,
									// speed and size at 0 and the industry code taken from
									// ConfigInfo. Tags missing from the XML leave these values, or
									// ContentInfo's own defaults, in place.
									ContentInfo cInfo = new ContentInfo();
									cInfo.setBreakPoint(0);
									cInfo.setProgress(0);
									cInfo.setSpeed(0);
									cInfo.setStatus(ContentInfo.DOWN_WAIT);
									cInfo.setContentSize(0);
                                    cInfo.setIndustryCode(ConfigInfo.getIndustryCode());

									// Walks the direct children of DownloadItem, acting only on
									// element nodes. Unrecognised tag names are ignored, and a
									// repeated tag overwrites the earlier value.
									for (Node node = downloadItem
											.getFirstChild(); node != null; node = node
											.getNextSibling()) {
										if (node.getNodeType() == Node.ELEMENT_NODE) {
											if (node.getNodeName().equals(
													"ProductGuid")) {
												String ProductGuid = getMyTextNode(node);
												cInfo.setProductGuid(ProductGuid);
											} else if (node.getNodeName()
													.equals("CategoryId")) {
												String CategoryId = getMyTextNode(node);
												// Unlike the guarded numeric fields below, a missing
												// or non-numeric CategoryId throws
												// NumberFormatException here. That ends the whole
												// parse with false, and items stored before this one
												// stay in the database.
												cInfo.setCategoryId(Integer
														.parseInt(CategoryId));
											} else if (node.getNodeName()
													.equals("ContentName")) {
												String ContentName = getMyTextNode(node);
												cInfo.setContentName(ContentName);
											} else if (node.getNodeName()
													.equals("Author")) {
												String Author = getMyTextNode(node);
												cInfo.setAuthor(Author);
											} else if (node.getNodeName()
													.equals("PressName")) {
												String PressName = getMyTextNode(node);
												cInfo.setPressName(PressName);
											} else if (node.getNodeName()
													.equals("OriginFileType")) {
												String OriginFileType = getMyTextNode(node);
												// A dot is prefixed, so "epub" is stored as ".epub".
												// An empty element yields null, which concatenates
												// to ".null".
												cInfo.setOriginFileType("."
														+ OriginFileType);
											} else if (node.getNodeName()
													.equals("RoMd5")) {
												String RoMd5 = getMyTextNode(node);
												cInfo.setRoMD5(RoMd5);
											} else if (node.getNodeName()
													.equals("CoMd5")) {
												String CoMd5 = getMyTextNode(node);
												cInfo.setCoMD5(CoMd5);
											} else if (node.getNodeName()
													.equals("OnShelvesDate")) {
												String OnShelvesDate = getMyTextNode(node);
												cInfo.setOnShelvesDate(OnShelvesDate);
											} else if (node.getNodeName()
													.equals("CoUrl")) {
												String CoUrl = getMyTextNode(node);

												cInfo.setCoUrl(CoUrl);
											} else if (node.getNodeName()
													.equals("RoUrl")) {
												String RoUrl = getMyTextNode(node);

												// The RO file is fetched during parsing, before the
												// record is looked up. So it is downloaded even for
												// items whose database record ends up untouched.
												String ROfileName = FileDirectory
														.getFileNameByURL(RoUrl);
												String ROpath = FileDirectory
														.getRoPath(BasePath);

												// Stays -1 when the name is refused. The download
												// result is only printed and never affects the
												// record that is saved.
												int downNum = -1;
												// The file name comes from the URL, so it is checked
												// against the RO directory before downloading.
												// Refused names are logged and skipped, and the item
												// is still recorded.
												if (isInsideDir(ROpath, ROfileName)) {
													downNum = HttpDownloader
															.downFile(RoUrl,
																	ROpath,
																	ROfileName);
												} else {
													log.log(TAG, "invalid RO file name: " + ROfileName);
												}
												System.out.println(ROpath
														+ ROfileName);
												System.out.println(RoUrl + "");
												System.out
														.println("download:ROfileName"
																+ ROfileName
																+ downNum);

												// The URL is stored even when the file download was
												// skipped or failed.
												cInfo.setRoUrl(RoUrl);

											} else if (node.getNodeName()
													.equals("ThumbUrl")) {
												String ThumbUrl = getMyTextNode(node);
												cInfo.setThumbUrl(ThumbUrl);
											} else if (node.getNodeName()
													.equals("DownloadItemID")) {
												String DownloadItemID = getMyTextNode(node);
												cInfo.setDownloadItemId(DownloadItemID);
											}
                                            else if (node.getNodeName().equals("ContentSource")) {
                                                String ContentSource = getMyTextNode(node);
                                                log.log(TAG,"ContentSource" + ContentSource);
                                                cInfo.setContentSource(ContentSource);
                                            } else if (node.getNodeName().equals("ProductPath")) {
                                                String ProductPath = getMyTextNode(node);
                                                log.log(TAG, "ProductPath" + ProductPath);
                                                cInfo.setProductPath(ProductPath);
                                            } else if (node.getNodeName().equals("PublishDate")) {
                                                String PublishDate = getMyTextNode(node);
                                                log.log(TAG, "PublishDate" + PublishDate);
                                                cInfo.setPublishDate(PublishDate);
                                            } else if (node.getNodeName().equals("PressId")) {
                                                String PressId = getMyTextNode(node);
                                                log.log(TAG, "PressId" + PressId);
                                                cInfo.setPressId(PressId);
                                            } else if (node.getNodeName().equals("Version")) {
                                                String Version = getMyTextNode(node);
                                                log.log(TAG, "Version" + Version);
                                                cInfo.setVersion(Version);
                                            } else if (node.getNodeName().equals("LanguageCode")) {
                                                String LanguageCode = getMyTextNode(node);
                                                log.log(TAG, "LanguageCode" + LanguageCode);
                                                cInfo.setLanguageCode(LanguageCode);
                                            } else if (node.getNodeName().equals("LanguageName")) {
                                                String LanguageName = getMyTextNode(node);
                                                log.log(TAG, "LanguageName" + LanguageName);
                                                cInfo.setLanguageName(LanguageName);
                                            } else if (node.getNodeName().equals("DeliveryCreateDate")) {
                                                String DeliveryCreateDate = getMyTextNode(node);
                                                log.log(TAG, "DeliveryCreateDate" + DeliveryCreateDate);
                                                cInfo.setDeliveryCreateDate(DeliveryCreateDate);
                                            } else if (node.getNodeName().equals("MemberAccount")) {
                                                String MemberAccount = getMyTextNode(node);
                                                // MemberAccount is never stored on cInfo. A
                                                // non-empty value that differs from the current one
                                                // replaces the global account in ConfigInfo, so a
                                                // later item in the same list can change it again.
                                                if (MemberAccount != null && !MemberAccount.equals("") && !MemberAccount.equals(ConfigInfo.getMemberAccount())) {
                                                    System.out.println("the memberacc is different");
                                                    ConfigInfo.setMemberAccount(MemberAccount);
                                                }
                                                log.log(TAG, "MemberAccount" + MemberAccount);
                                            }
                                            else if (node.getNodeName().equals("ProductName")) {
                                                String ProductName = getMyTextNode(node);
                                                log.log(TAG, "ProductName" + ProductName);
                                                cInfo.setProductName(ProductName);
                                            } else if (node.getNodeName().equals("CategoryName")) {
                                                String CategoryName = getMyTextNode(node);
                                                log.log(TAG, "CategoryName" + CategoryName);
                                                cInfo.setCategoryName(CategoryName);
                                            } else if (node.getNodeName().equals("DownloadStatus")) {
                                                String DownloadStatus = getMyTextNode(node);
                                                log.log(TAG, "DownloadStatus" + DownloadStatus);
                                                // Bad numbers here are caught and printed. The field
                                                // keeps its earlier value and parsing continues,
                                                // which is the opposite of CategoryId.
                                                if (DownloadStatus != null) {
                                                    try {
                                                        cInfo.setDownloadStatus(Integer.parseInt(DownloadStatus));
                                                    } catch (NumberFormatException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            } else if (node.getNodeName().equals("ProductId")) {
                                                String ProductId = getMyTextNode(node);
                                                log.log(TAG, "ProductId" + ProductId);
                                                if (ProductId != null) {
                                                    try {
                                                        cInfo.setProductId(Integer.parseInt(ProductId));
                                                    } catch (NumberFormatException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            } else if (node.getNodeName().equals("Priority")) {
                                                String Priority = getMyTextNode(node);
                                                log.log(TAG, "Priority" + Priority);
                                                if (Priority != null) {
                                                    try {
                                                        cInfo.setPriority(Integer.parseInt(Priority));
                                                    } catch (NumberFormatException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }

                                        }
									}
									// The time is stamped after all fields are read. It is the
									// parse time, not the time the download finished.
									cInfo.setDownloadTime(System
											.currentTimeMillis());
									// Only the first record returned for the GUID is examined
									// below.
									ArrayList<ContentInfo> list = mDB
											.getContentRecordByGuid(cInfo
													.getProductGuid());
									// A GUID not yet stored is inserted with the fresh waiting
									// state.
									if (list.isEmpty()) {
										mDB.insertContentRecord(cInfo);
									} else {
										ContentInfo c = list.get(0);
                                        // 下载完成的且资源正确的内容
                                        if (c.getStatus() == ContentInfo.DOWN_DONE) {
											//上报给另一端数据状态
                                            EReaderLog.log(TAG, EReaderLog.LOG_INFO, "GUID:" + c.getProductGuid() + "had download already");
                                            // For a completed item, the database is left
                                            // unchanged. The server is notified at the PLAT_DONE
                                            // response URL, and only the HTTP status code is read
                                            // and printed.
                                            System.out.println("the content had downloaded success.");
                                            String reponseUrl = ConfigInfo.getResUrl(cInfo, ContentInfo.PLAT_DONE);
                                            System.out.println("the responseUrl is " + reponseUrl);
                                            // A malformed response URL or a failed connection
                                            // throws here and aborts the rest of the list with
                                            // false.
                                            URL responUrlEncod = new URL(reponseUrl);
                                            HttpURLConnection conRespon = (HttpURLConnection) responUrlEncod.openConnection();
                                            try {
                                                int responnum = conRespon.getResponseCode();
                                                System.out.println("the responseCode of the updateDownloadTask is  " + responnum);
                                            } finally {
                                                // Disconnect runs in finally, so the connection is
                                                // released even when getResponseCode throws.
                                                conRespon.disconnect();
                                            }
										} else if (c.getStatus() == ContentInfo.DOWN_ERROR_RES) {// 资源错误的内容，更新信息
                                            System.out.println("the resource is error.update it.");
											// Delete then insert replaces the errored record with
											// the fresh one. This resets status to waiting and
											// clears progress, breakpoint and speed.
											mDB.deleteContentRecord(c
													.getProductGuid());
											mDB.insertContentRecord(cInfo);
										} else if (c.getProgress() == 0
                                                && (cInfo.getCoUrl() != null
                                                && !cInfo.getCoUrl().equals(c.getCoUrl()) || cInfo
                                                .getRoUrl() != null
                                                && !cInfo.getRoUrl().equals(
                                                c.getRoUrl()))) {// 未开始下载已更新URL的，必须更新信息

                                            // Reached only when the stored progress is 0 and the
                                            // incoming CoUrl or RoUrl is non-null and differs from
                                            // the stored one; && binds tighter than ||. Example: a
                                            // stored CoUrl of "a" with progress 0 and an incoming
                                            // "b" is replaced, but the same change with progress
                                            // 40 leaves the record alone.
                                            System.out.println("courl or rourl update .update the datebase.");
											mDB.deleteContentRecord(c
													.getProductGuid());
											mDB.insertContentRecord(cInfo);
										}
									}

								}
							}
							// Logged once per DownloadList element, after all of its items are
							// handled.
							log.log(TAG, "end parse");

						}

					}
				}

			}

		} catch (Exception e) {
			// The stack trace is printed and false is returned. Records inserted and files
			// downloaded before the failure are not rolled back.
			e.printStackTrace();
			return false;
		}

		// True means the whole document was walked without an exception. It does not mean every RO
		// download succeeded.
		return true;
	}

}
