/* Workflow translator page: export workflow labels, upload translated workbooks, import them */

function showUploads() {
    return showUploaded('/WFTranslateUpload', 'uploads', 'uploaded workbook');
}

async function showLog() {
    document.getElementById('log').textContent = await call('GET', '/WFTranslate');
}

async function run(body) {
    await call('PUT', '/WFTranslate', body);
    setTimeout(() => { showLog(); showMessages(); }, 1500);
}

ready.then(async () => {
    fillSelect(document.getElementById('conn'), JSON.parse(await call('GET', '/getList/11')));
    fillSelect(document.getElementById('template'), JSON.parse(await call('OPTIONS', '/WFTranslate')));
    document.getElementById('export').onclick = () => run({ operation: 'export', edir: document.getElementById('conn').value,
        langs: document.getElementById('langs').value, template: document.getElementById('template').value });
    document.getElementById('import').onclick = () => run({ operation: 'import', edir: document.getElementById('conn').value });
    document.getElementById('upload').onclick = async () => {
        await uploadFiles('/WFTranslateUpload', document.getElementById('file'));
        showUploads();
    };
    document.getElementById('clear').onclick = async () => { await call('DELETE', '/WFTranslateUpload'); showUploads(); };
    document.getElementById('showLog').onclick = showLog;
    document.getElementById('clearLog').onclick = async () => { await call('DELETE', '/WFTranslate'); showLog(); };
    showUploads();
    showLog();
});
