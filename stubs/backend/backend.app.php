<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in backend's stations list, in the format RadioListLoader parses; serve.sh serves it. -->
<stations>
	<leadarticle>
		<title>Stand-in backend goes on air</title>
		<url>http://127.0.0.1:8787/article.html</url>
		<image>http://127.0.0.1:8787/lead.png</image>
	</leadarticle>
	<station>
		<id>1</id>
		<name>Harbour Talk</name>
		<url>http://127.0.0.1:8787/tone.wav?station=Harbour</url>
		<image>http://127.0.0.1:8787/harbour.png</image>
		<phone>+233 302 7001</phone>
		<featured>no</featured>
		<default>no</default>
	</station>
	<station>
		<id>2</id>
		<name>Gold Coast FM</name>
		<url>http://127.0.0.1:8787/tone.wav?station=Gold</url>
		<image>http://127.0.0.1:8787/gold.png</image>
		<phone>+233 302 7002, +233 244 7003</phone>
		<featured>Yes</featured>
		<default>yes</default>
	</station>
	<station>
		<id>3</id>
		<name>No Stream Radio</name>
		<image>http://127.0.0.1:8787/nostream.png</image>
		<featured>yes</featured>
	</station>
	<station>
		<id>4</id>
		<name>Volta Sound</name>
		<url>http://127.0.0.1:8787/tone.wav?station=Volta</url>
		<image>http://127.0.0.1:8787/volta.png</image>
		<phone>+233 362 7004</phone>
		<featured>yes</featured>
		<default>no</default>
	</station>
	<station>
		<id>5</id>
		<name>Savannah Beats</name>
		<url>http://127.0.0.1:8787/tone.wav?station=Savannah</url>
		<image>http://127.0.0.1:8787/savannah.png</image>
		<phone>+233 372 7005</phone>
		<featured>no</featured>
		<default>no</default>
	</station>
</stations>
