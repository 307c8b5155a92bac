<?xml version="1.0" encoding="UTF-8"?>
<!-- STAND-IN for the content platform's download list (served as plain files by python3 -m http.server
     on 127.0.0.1:8000 from stubs/, see README). The server ignores the query string. -->
<XHRDBOSS>
	<DownloadList>
		<DownloadItem>
			<ProductGuid>7d1c3f0a-book1</ProductGuid>
			<CategoryId>1</CategoryId>
			<ContentName>行业年鉴（示例）</ContentName>
			<Author>编辑部</Author>
			<OriginFileType>epub</OriginFileType>
			<DownloadItemID>1001</DownloadItemID>
			<CoUrl>http://127.0.0.1:8000/platform/book1.dcf</CoUrl>
			<RoUrl>http://127.0.0.1:8000/platform/book1.dr</RoUrl>
			<CoMd5>9cf3c984321b0e4bfdc69ed621794219</CoMd5>
			<MemberAccount>demo</MemberAccount>
		</DownloadItem>
		<DownloadItem>
			<ProductGuid>7d1c3f0a-report1</ProductGuid>
			<CategoryId>2</CategoryId>
			<ContentName>市场报告（示例）</ContentName>
			<Author>研究部</Author>
			<OriginFileType>pdf</OriginFileType>
			<DownloadItemID>1002</DownloadItemID>
			<CoUrl>http://127.0.0.1:8000/platform/report1.dcf</CoUrl>
			<RoUrl>http://127.0.0.1:8000/platform/report1.dr</RoUrl>
			<CoMd5>ac3a4a3615cbeaba1f8f21591b7edecc</CoMd5>
			<MemberAccount>demo</MemberAccount>
		</DownloadItem>
	</DownloadList>
</XHRDBOSS>
