/* Exchange page: upload exported objects and import them, send objects to another toolbox, the log */

function partner() {
    const f = document.getElementById('partner').elements;
    return { server: f.server.value, port: parseInt(f.port.value, 10), secret: f.secret.value, user: f.user.value };
}

async function showObjects() {
    const rows = JSON.parse(await call('GET', '/getTable')).aaData.filter(r => r[0] !== '');
    const t = table(rows.map(r => ['', r[1], r[2], r[5]]), ['send', 'id', 'name', 'version']);
    rows.forEach((r, i) => {
        const box = t.rows[i + 1].cells[0].appendChild(el('input'));
        box.type = 'checkbox';
        box.value = r[1];
    });
    document.getElementById('objects').replaceChildren(t);
}

async function check() {
    const status = JSON.parse(await call('POST', '/SyncClient', partner())).status;
    document.getElementById('partnerStatus').textContent = status === 'true' ? 'The partner answers and knows this user.'
        : status === 'false' ? 'The partner answers but does not know this user.' : status;
    showLog();
}

async function send() {
    const body = partner();
    body.ids = [...document.querySelectorAll('#objects input:checked')].map(b => b.value).join(',');
    await call('PUT', '/SyncClient', body);
    showLog();
    showMessages();
}

function showUploads() {
    return showUploaded('/ImportUpload', 'uploads', 'uploaded file');
}

async function showLog() {
    document.getElementById('log').textContent = await call('GET', '/SyncClient');
}

async function upload() {
    await uploadFiles('/ImportUpload', document.getElementById('file'));
    showUploads();
}

ready.then(() => {
    document.getElementById('upload').onclick = upload;
    document.getElementById('clear').onclick = async () => { await call('DELETE', '/ImportUpload'); showUploads(); };
    document.getElementById('import').onclick = async () => {
        alert(await call('GET', '/Import'));
        setTimeout(() => { showUploads(); showLog(); showMessages(); }, 1500);
    };
    document.getElementById('check').onclick = check;
    document.getElementById('send').onclick = send;
    document.getElementById('showLog').onclick = showLog;
    document.getElementById('clearLog').onclick = async () => { await call('DELETE', '/SyncClient'); showLog(); };
    showUploads();
    showObjects();
    showLog();
});
